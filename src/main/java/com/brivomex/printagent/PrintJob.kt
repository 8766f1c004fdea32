/*
 * Turns one job's JSON object into a PrintJob, handing the options object to JobOptions.from and
 * each files entry to JobFile.from.
 */
package com.brivomex.printagent

import org.json.JSONObject

data class PrintJob(
    val id: Long,
    val orderNumber: String,
    val status: String,
    val options: JobOptions,
    val files: List<JobFile>,
) {
    companion object {
        /**
         * Missing id, order_number, options or files keys throw JSONException; only status falls
         * back to an empty string.
         */
        fun from(json: JSONObject): PrintJob {
            val filesJson = json.getJSONArray("files")
            val files = (0 until filesJson.length()).map { JobFile.from(filesJson.getJSONObject(it)) }
            return PrintJob(
                id = json.getLong("id"),
                orderNumber = json.getString("order_number"),
                status = json.optString("status", ""),
                options = JobOptions.from(json.getJSONObject("options")),
                files = files,
            )
        }
    }
}
