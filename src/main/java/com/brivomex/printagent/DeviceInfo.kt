/*
 * Parses a JSON device record into an immutable value; a missing id or name throws JSONException,
 * while type and auto_print fall back to defaults.
 */
package com.brivomex.printagent

import org.json.JSONException
import org.json.JSONObject

data class DeviceInfo(
    val id: Long,
    val name: String,
    val type: String,
    val autoPrint: Boolean,
    val defaultPrinter: String?,
) {
    companion object {
        @Throws(JSONException::class)
        fun from(json: JSONObject): DeviceInfo {
            return DeviceInfo(
                id = json.getLong("id"),
                name = json.getString("name"),
                type = json.optString("type", "android"),
                autoPrint = json.optBoolean("auto_print", true),
                defaultPrinter = json.optString("default_printer").takeIf { it.isNotBlank() && !json.isNull("default_printer") }
            )
        }
    }
}
