package com.brivomex.printagent

import org.json.JSONObject

/**
 * An order's print options. [totalPages] is the page count of one copy of the whole order;
 * [pagesPerCopy] is that of one file, 0 when unknown.
 */
data class JobOptions(
    val totalCopies: Int,
    val totalPages: Int,
    val pagesPerCopy: Int,
    val colorMode: String,
    val sides: String,
    val paperSize: String,
    val orientation: String,
) {
    val isColor: Boolean get() = colorMode == "color"
    val isDuplex: Boolean get() = sides.startsWith("two-sided")

    /** The options for one file: its own colour mode, sides, copies and page count win. */
    fun forFile(file: JobFile): JobOptions = copy(
        colorMode = file.colorMode ?: colorMode,
        sides = file.sides ?: sides,
        totalCopies = file.copies ?: totalCopies,
        pagesPerCopy = if (file.pages > 0) file.pages else pagesPerCopy,
    )

    companion object {
        fun from(json: JSONObject) = JobOptions(
            totalCopies = json.optInt("copies", 1).coerceAtLeast(1),
            totalPages = json.optInt("total_pages", 0),
            pagesPerCopy = json.optInt("pages_per_copy", 0),
            colorMode = json.optString("color_mode", "bw"),
            sides = json.optString("sides", "one-sided"),
            paperSize = json.optString("paper_size", "a4"),
            orientation = json.optString("orientation", "portrait"),
        )
    }
}
