package com.brivomex.printagent

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ParsingTest {
    private val order = JSONObject(
        """{"id": 7, "order_number": "A-7",
            "options": {"copies": 2, "color_mode": "bw", "sides": "one-sided", "total_pages": 5},
            "files": [
              {"id": 1, "name": "scan.PDF", "mime_type": "application/octet-stream", "checksum": "c1",
               "download_url": "/f/1", "pages": 3, "options": {"color_mode": "color", "sides": "two-sided-long-edge", "copies": 4}},
              {"id": 2, "name": "photo.jpg", "mime_type": "image/jpeg", "checksum": "c2", "download_url": "/f/2",
               "options": {"color_mode": " ", "copies": 0}}
            ]}"""
    )

    @Test
    fun orderParsesWithFilesInOrderAndFileOptionsOverrideTheOrders() {
        val job = PrintJob.from(order)
        assertEquals("", job.status)
        assertEquals(listOf("scan.PDF", "photo.jpg"), job.files.map { it.name })
        val (pdf, photo) = job.files
        assertTrue(pdf.isPdf)
        assertFalse(photo.isPdf)

        val forPdf = job.options.forFile(pdf)
        assertEquals(4, forPdf.totalCopies)
        assertTrue(forPdf.isColor && forPdf.isDuplex)
        assertEquals(3, forPdf.pagesPerCopy)
        assertEquals(5, forPdf.totalPages)

        // Blank option strings and copies of zero leave the order's options in force.
        assertNull(photo.colorMode)
        assertNull(photo.copies)
        assertEquals(job.options, job.options.forFile(photo))
        assertFalse(job.options.isColor || job.options.isDuplex)
    }

    @Test
    fun explicitJsonNullsCountAsAbsent() {
        assertNull(DeviceInfo.from(JSONObject("""{"id": 1, "name": "Desk", "default_printer": null}""")).defaultPrinter)
        val file = JobFile.from(JSONObject(
            """{"id": 1, "name": "a.png", "mime_type": null, "checksum": "c", "download_url": "/f/1",
                "options": {"color_mode": null, "sides": null}}"""
        ))
        assertEquals("" to null, file.mimeType to file.colorMode)
        assertNull(file.sides)
    }

    @Test
    fun missingOptionsFallBackToOneCopyA4PortraitAndMissingFilesThrow() {
        val opts = JobOptions.from(JSONObject("""{"copies": 0}"""))
        assertEquals(1, opts.totalCopies)
        assertEquals("a4", opts.paperSize)
        assertEquals("portrait", opts.orientation)
        order.remove("files")
        try {
            PrintJob.from(order)
            throw AssertionError("an order without files must not parse")
        } catch (expected: JSONException) {
        }
    }
}
