/*
 * Takes one leased print job from the server through download, printing and a final status report,
 * then removes the job's local copies. run() first refuses jobs already marked downloading or
 * printing, then reports each status before the step it names. Only after a status is accepted
 * does it download into a per-job cache folder and hand every file to the printing path chosen by
 * Prefs.printMode. The USB, Wi-Fi and Android print framework paths each return a page count that
 * is summed for the completion report. The two inner PrintDocumentAdapter classes feed images and
 * PDFs to the framework spooler.
 */
package com.brivomex.printagent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.File
import java.io.FileOutputStream

/**
 * Executes one [PrintJob]: downloads its files, submits each one through the
 * selected print mode (USB, Wi-Fi or the Android print framework) with the
 * job's options, and reports the result to the server. The local copies are
 * deleted afterwards.
 */
class JobRunner(private val context: Context, private val api: ApiClient) {

    /**
     * Runs one lease end-to-end. Returns true if the job finished as
     * `completed` on the server, false otherwise.
     */
    fun run(job: PrintJob): Boolean {
        // If we are starting a job that the server row still shows as
        // downloading/printing, the previous agent process died mid-spool.
        // Never reprint in an unknown state.
        if (job.status == "downloading" || job.status == "printing") {
            // This check sits before the try, so nothing is downloaded, no printer label is
            // reported and the finally block that clears the job folder does not run.
            AgentLog.log("Order ${job.orderNumber}: was in '${job.status}' state when the agent (re)started — not reprinting.")
            api.reportStatus(job.id, "failed", note = "Agent restarted while this job was in progress. Check the printer manually before retrying.")
            return false
        }

        // The list size doubles as the next file's folder index, and each local file stays paired
        // with its JobFile metadata for the printing loop.
        val localFiles = mutableListOf<Pair<File, JobFile>>()
        val workDir = File(context.cacheDir, "jobs/${job.id}")
        try {
            AgentLog.log("Order ${job.orderNumber}: downloading ${job.files.size} file(s)…")
            // A refused status is turned into an exception, so the catch below reports the job as
            // failed.
            val claimed = api.reportStatus(job.id, "downloading")
            if (!claimed.ok) throw IllegalStateException("Server refused 'downloading': ${claimed.message}")

            for (jf in job.files) {
                // Each file gets its own folder, so two files with the same (sanitized) name both survive.
                val local = File(workDir, "${localFiles.size}/${sanitizeFilename(jf.name)}")
                api.downloadFile(jf, local)
                localFiles.add(local to jf)
                AgentLog.log("Order ${job.orderNumber}: ${jf.name} OK (checksum verified).")
            }

            val printerLabel = printerLabel()
            AgentLog.log("Order ${job.orderNumber}: submitting via $printerLabel…")
            val printing = api.reportStatus(job.id, "printing", printerLabel = printerLabel)
            if (!printing.ok) throw IllegalStateException("Server refused 'printing': ${printing.message}")

            var pagesSubmitted = 0
            for ((file, jf) in localFiles) {
                // This check runs per file inside the loop, so files earlier in the list have
                // already been submitted when it throws.
                if (jf.needsConversion) {
                    throw IllegalStateException(
                        "${jf.name} is a Word/PowerPoint file — print this order from the Windows agent."
                    )
                }
                val opts = job.options.forFile(jf)
                // The USB and Wi-Fi modes take every file type as it is; only the framework path
                // chooses an adapter by isPdf.
                pagesSubmitted += when {
                    Prefs.printMode == "usb" -> printUsb(file, opts, jf)
                    Prefs.printMode == "wifi" -> printWifi(file, opts, jf)
                    jf.isPdf -> printPdf(file, opts)
                    else -> printImage(file, opts)
                }
            }

            // If every file reported zero pages, the job totals are used instead, e.g. 5 pages × 2
            // copies gives 10.
            val reportedPages = if (pagesSubmitted > 0) pagesSubmitted else job.options.totalPages * job.options.totalCopies
            AgentLog.log("Order ${job.orderNumber}: submitted ($reportedPages page(s)).")
            val completed = api.reportStatus(job.id, "completed", printerLabel = printerLabel, pagesPrinted = reportedPages)
            // When 'completed' is refused, the method returns false without sending a 'failed'
            // status.
            return if (completed.ok) true else {
                AgentLog.log("Order ${job.orderNumber}: server refused 'completed': ${completed.message}")
                false
            }
        } catch (e: Exception) {
            AgentLog.log("Order ${job.orderNumber}: FAILED — ${e.message}")
            try {
                // The label is computed again here because the failure may have happened before
                // printerLabel was set. The inner try keeps a reporting error from escaping, so
                // the finally block still runs.
                api.reportStatus(job.id, "failed", printerLabel = printerLabel(), note = e.message ?: e.javaClass.simpleName)
            } catch (reportError: Exception) {
                AgentLog.log("Order ${job.orderNumber}: could not report failure (${reportError.message}); the lease will expire and the shop can retry.")
            }
            return false
        } finally {
            // This runs on success, on failure and on every return inside the try, so downloaded
            // files never outlive the call (a PDF adapter keeps only its open handle until onFinish).
            workDir.deleteRecursively() // no customer file may persist on the device
        }
    }

    private fun printerLabel(): String {
        // The USB label falls back to "USB printer" when no printer name is stored, and any mode
        // other than usb or wifi maps to the framework.
        return when (Prefs.printMode) {
            "usb" -> Prefs.selectedUsbPrinterName(context)
                ?: "USB printer"
            "wifi" -> WifiPrintHelper.label(Prefs.wifiHost, Prefs.wifiPort, Prefs.wifiProtocol)
            else -> "Android print framework"
        }
    }

    /**
     * Sends one PDF to the Android spooler and returns the page count
     * submitted (pages per copy × copies).
     */
    private fun printPdf(file: File, opts: JobOptions): Int {
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val adapter = PdfPrintAdapter(file)
        val attrs = buildAttributes(opts).build()
        // The returned PrintJob handle is what awaitAcceptance polls. The "RSR-" job name is built
        // from the file name without its extension.
        val handle = printManager.print("RSR-${file.nameWithoutExtension}", adapter, attrs)
        awaitAcceptance(handle)
        return pagesFor(opts)
    }

    private fun printImage(file: File, opts: JobOptions): Int {
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            ?: throw IllegalStateException("Could not decode image ${file.name}.")
        val adapter = ImagePrintAdapter(bitmap)
        val handle = printManager.print("RSR-${file.nameWithoutExtension}", adapter, buildAttributes(opts).build())
        awaitAcceptance(handle)
        // An image counts as one page per copy, so 3 copies report 3 pages.
        return opts.totalCopies
    }

    /** Polls the spooler for up to 10 s until the job completes, fails or is cancelled. */
    private fun awaitAcceptance(handle: android.print.PrintJob) {
        // Polling every 250 ms gives roughly 40 checks. A failed or cancelled state throws, which
        // makes run() report the job as failed.
        val deadline = System.currentTimeMillis() + 10_000L
        while (System.currentTimeMillis() < deadline) {
            when {
                handle.isFailed -> throw IllegalStateException("Android print spooler rejected the job (failed).")
                handle.isCancelled -> throw IllegalStateException("Android print spooler rejected the job (cancelled).")
                handle.isCompleted -> return
            }
            Thread.sleep(250)
        }
        // Still queued after the timeout: treated as accepted.
    }

    private fun buildAttributes(opts: JobOptions): PrintAttributes.Builder {
        val b = PrintAttributes.Builder()
        b.setColorMode(if (opts.isColor) PrintAttributes.COLOR_MODE_COLOR else PrintAttributes.COLOR_MODE_MONOCHROME)
        // Any paper size other than the three listed values prints as A4.
        val media = when (opts.paperSize) {
            "photo-4x6" -> PrintAttributes.MediaSize.NA_INDEX_4X6
            "a3" -> PrintAttributes.MediaSize.ISO_A3
            "legal" -> PrintAttributes.MediaSize.NA_LEGAL
            else -> PrintAttributes.MediaSize.ISO_A4
        }
        // Only the exact value "landscape" rotates the media; every other orientation value is
        // printed portrait.
        b.setMediaSize(if (opts.orientation == "landscape") media.asLandscape() else media.asPortrait())
        // When duplex is off, no duplex mode is set and the spooler's default applies.
        if (opts.isDuplex) b.setDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE)
        return b
    }

    private fun pagesFor(opts: JobOptions): Int {
        // For example, pagesPerCopy 4 with 3 copies gives 12. A pagesPerCopy of 0 falls back to
        // the job's totalPages.
        val perCopy = if (opts.pagesPerCopy > 0) opts.pagesPerCopy else opts.totalPages
        return perCopy * opts.totalCopies
    }

    private fun printUsb(file: File, opts: JobOptions, jf: JobFile): Int {
        val device = UsbPrintHelper.findSelectedPrinter(context)
            ?: throw IllegalStateException("No USB printer selected — tap 'Choose USB printer' in the app.")
        // The raw file is sent once per copy, as separate transfers to the same device.
        repeat(opts.totalCopies) {
            UsbPrintHelper.printFileRaw(context, device, file, jf.mimeType)
        }
        // A file whose page count is unknown (0) counts as one page, so 3 pages × 2 copies gives 6
        // while 0 pages × 2 copies gives 2.
        return (if (jf.pages > 0) jf.pages else 1) * opts.totalCopies
    }

    private fun printWifi(file: File, opts: JobOptions, jf: JobFile): Int {
        // A PDF is always labelled application/pdf; otherwise the file's own MIME type is used,
        // and a blank one becomes application/octet-stream.
        val mime = when {
            jf.isPdf -> "application/pdf"
            jf.mimeType.isNotBlank() -> jf.mimeType
            else -> "application/octet-stream"
        }
        // The helper's return value becomes this file's page count; pagesFor supplies the count it
        // is told to expect.
        return WifiPrintHelper.printFile(
            host = Prefs.wifiHost,
            port = Prefs.wifiPort,
            protocol = Prefs.wifiProtocol,
            path = Prefs.wifiPath,
            file = file,
            mime = mime,
            copies = opts.totalCopies,
            jobName = "RSR-${file.nameWithoutExtension}",
            options = opts,
            expectedPages = pagesFor(opts),
        )
    }

    /** PrintDocumentAdapter for a single image page. */
    private inner class ImagePrintAdapter(private val bitmap: Bitmap) : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            metadata: Bundle?,
        ) {
            val info = PrintDocumentInfo.Builder("RSR-image")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                .setPageCount(1)
                .build()
            // The second argument tells the spooler whether the layout changed. It is true on the
            // first call, when oldAttributes is null, and whenever the attributes differ.
            callback.onLayoutFinished(info, oldAttributes != newAttributes)
        }

        override fun onWrite(
            pages: Array<out PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback,
        ) {
            val pdf = PdfDocument()
            try {
                // The page is sized to the bitmap's pixel dimensions taken as PDF points, and the
                // bitmap is drawn unscaled at the origin. A 1200×1800 image therefore becomes a
                // 1200×1800-point page.
                val info = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()
                val page = pdf.startPage(info)
                page.canvas.drawBitmap(bitmap, 0f, 0f, null)
                pdf.finishPage(page)
                FileOutputStream(destination.fileDescriptor).use { pdf.writeTo(it) }
            } finally {
                pdf.close()
            }
            // The single page written is reported as page 0.
            callback.onWriteFinished(arrayOf(PageRange(0, 0)))
        }
    }

    /**
     * Re-renders the PDF page by page as bitmaps into a new PDF and reports
     * the requested pages as written.
     */
    private inner class PdfPrintAdapter(private val file: File) : PrintDocumentAdapter() {
        // Opened while the file exists: the spooler may lay out and write after run() has deleted
        // the job's folder (for example while the print dialog waits). Closed in onFinish.
        private val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            metadata: Bundle?,
        ) {
            // The page count is read anew on every layout pass from a short-lived renderer.
            val pageCount = openRenderer().use { it.pageCount }
            val info = PrintDocumentInfo.Builder("RSR-${file.nameWithoutExtension}")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount)
                .build()
            callback.onLayoutFinished(info, oldAttributes != newAttributes)
        }

        override fun onWrite(
            pages: Array<out PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback,
        ) {
            openRenderer().use { renderer ->
                val requestedRanges = pages.filter { !(it.start == 0 && it.end == Int.MAX_VALUE) }
                val indices: Iterable<Int> = if (requestedRanges.isEmpty()) {
                    (0 until renderer.pageCount).toList()
                } else {
                    requestedRanges.flatMap { (it.start..it.end) }
                }
                val doc = PdfDocument()
                try {
                    for (index in indices) {
                        // Requested indices past the end of the document are skipped rather than
                        // treated as errors.
                        if (index >= renderer.pageCount) continue
                        val page = renderer.openPage(index)
                        try {
                            // The bitmap has one pixel per PDF point at 4 bytes each, so an A4
                            // page of 595×842 points needs about 2 MB.
                            val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                            // The white fill means areas the PDF leaves unpainted come out white
                            // instead of transparent.
                            bitmap.eraseColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                            val info = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, index + 1).create()
                            val out = doc.startPage(info)
                            out.canvas.drawBitmap(bitmap, 0f, 0f, null)
                            doc.finishPage(out)
                            // The bitmap is released as soon as its pixels have been drawn into
                            // the output page, which keeps at most one page bitmap alive at a
                            // time.
                            bitmap.recycle()
                        } finally {
                            page.close()
                        }
                    }
                    // The whole rebuilt document is written once, after every selected page has
                    // been added.
                    FileOutputStream(destination.fileDescriptor).use { doc.writeTo(it) }
                } finally {
                    doc.close()
                }
            }
            // The pages written are the pages requested: all of them, or just the requested subset.
            callback.onWriteFinished(pages)
        }

        /**
         * After onFinish closes the descriptor, openRenderer can no longer be used.
         */
        override fun onFinish() = fd.close()

        /**
         * PdfRenderer closes the descriptor it is given, so each renderer gets a duplicate and the
         * original fd stays open for later layout and write passes.
         */
        private fun openRenderer(): PdfRenderer = PdfRenderer(fd.dup())
    }

    /**
     * Each character from the listed set becomes an underscore, e.g. "a:b?.pdf" becomes
     * "a_b_.pdf"; all other characters are kept.
     */
    private fun sanitizeFilename(name: String): String =
        name.map { if (it in "/\\:*?\"<>|") '_' else it }.joinToString("")
}
