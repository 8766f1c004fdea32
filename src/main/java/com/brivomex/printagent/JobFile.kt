/*
 * Holds one print job file parsed from JSON by from, which throws on missing required fields and
 * turns absent or invalid options into null. isPdf classifies the file by mime type or name alone.
 */
package com.brivomex.printagent

import org.json.JSONException
import org.json.JSONObject

data class JobFile(
    val id: Long,
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
    val checksum: String,
    val pages: Int,
    val downloadUrl: String,
    val colorMode: String? = null,
    val sides: String? = null,
    val copies: Int? = null,
    val needsConversion: Boolean = false,
) {
    /**
     * True if either the mime type or the extension says PDF, so report.PDF with an empty mime
     * type still counts.
     */
    val isPdf: Boolean get() {
        return mimeType.equals("application/pdf", ignoreCase = true) ||
            name.endsWith(".pdf", ignoreCase = true)
    }

    companion object {
        @Throws(JSONException::class)
        fun from(json: JSONObject): JobFile {
            // Missing id, name, checksum or download_url throws. A missing options object, null or
            // blank option strings, or copies of zero or less all become null; a null mime type is "".
            return JobFile(
                id = json.getLong("id"),
                name = json.getString("name"),
                mimeType = if (json.isNull("mime_type")) "" else json.optString("mime_type", ""),
                sizeBytes = json.optLong("size_bytes", 0L),
                checksum = json.getString("checksum"),
                pages = json.optInt("pages", 0),
                downloadUrl = json.getString("download_url"),
                colorMode = json.optJSONObject("options")?.takeUnless { it.isNull("color_mode") }?.optString("color_mode").takeIf { !it.isNullOrBlank() },
                sides = json.optJSONObject("options")?.takeUnless { it.isNull("sides") }?.optString("sides").takeIf { !it.isNullOrBlank() },
                copies = json.optJSONObject("options")?.optInt("copies", 0).takeIf { it != null && it > 0 },
                needsConversion = json.optBoolean("needs_conversion", false),
            )
        }
    }
}
