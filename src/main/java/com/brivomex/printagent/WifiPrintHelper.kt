package com.brivomex.printagent

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

/**
 * Drives a Wi-Fi printer directly from the phone.
 *
 * Two transports:
 *  • RAW socket (port 9100) — write the document bytes to the printer, close the socket. There is
 *    no status back channel.
 *  • IPP (port 631, path /ipp/print) — IPP Print-Job over HTTP: send the document, read the reply
 *    for a real accepted/rejected decision.
 */
object WifiPrintHelper {
    /** Transport names. */
    const val PROTOCOL_RAW = "raw"
    const val PROTOCOL_IPP = "ipp"
    const val DEFAULT_RAW_PORT = 9100
    const val DEFAULT_IPP_PORT = 631
    const val DEFAULT_PATH = "/ipp/print"

    private const val CONNECT_TIMEOUT_MS = 8000
    private const val SOCKET_TIMEOUT_MS = 20_000
    private const val READ_TIMEOUT_MS = 30_000
    private const val CHUNK_BYTES = 64 * 1024
    private const val BANNER_BYTES = 512

    /**
     * Any protocol other than PROTOCOL_IPP gets the raw port.
     */
    fun defaultPort(protocol: String): Int =
        if (protocol == PROTOCOL_IPP) DEFAULT_IPP_PORT else DEFAULT_RAW_PORT

    /** Human-readable destination label. */
    fun label(host: String, port: Int, protocol: String): String {
        val kind = if (protocol == PROTOCOL_IPP) "IPP" else "raw"
        return "Wi-Fi printer $host:$port ($kind)"
    }

    /**
     * "Test connection" — prove the printer answers at this address on this transport.
     * Returns a success description (model / banner), or throws [IOException] with a readable reason.
     */
    fun testConnection(host: String, port: Int, protocol: String, path: String): String {
        if (host.isBlank()) throw IOException("Enter the printer's IP address first.")
        return try {
            if (protocol == PROTOCOL_IPP) testIpp(host, port, path) else testRaw(host, port)
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException("Connection test failed: ${e.message}")
        }
    }

    /**
     * Send [file] to the Wi-Fi printer. Returns the page count to bill (the declared [expectedPages]
     * for IPP, -1 for raw), or throws [IOException].
     *
     * [options] carries the duplex/paper/color settings; they only travel on the IPP transport.
     * Raw transport has no channel for them.
     */
    fun printFile(
        host: String,
        port: Int,
        protocol: String,
        path: String,
        file: File,
        mime: String,
        jobName: String,
        copies: Int,
        options: JobOptions?,
        expectedPages: Int
    ): Int {
        if (host.isBlank()) throw IOException("No Wi-Fi printer configured — enter its IP address in the app.")
        // A zero-length file is rejected here, before any connection is opened.
        if (!file.exists() || file.length() == 0L) {
            throw IOException("The downloaded document is missing or empty — aborting instead of printing nothing.")
        }
        // The whole file is held in memory so it can be resent for each copy or for the IPP retry.
        val bytes = file.readBytes()
        return if (protocol != PROTOCOL_IPP) {
            printRaw(host, port, bytes, copies)
        } else {
            printIpp(host, port, path, bytes, mime, jobName, copies, options, expectedPages)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // RAW / JetDirect
    // ---------------------------------------------------------------------------------------------

    /**
     * Raw transport has no status channel — once the bytes are written and the socket closes, the
     * phone can't tell whether the printer has the document, so -1 is returned instead of a page count.
     *
     * Copies are sent back-to-back into the same connection.
     */
    private fun printRaw(host: String, port: Int, bytes: ByteArray, copies: Int): Int {
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                socket.soTimeout = SOCKET_TIMEOUT_MS
                val out = socket.getOutputStream()
                // A copies value of zero or less still sends one copy.
                repeat(copies.coerceAtLeast(1)) {
                    var offset = 0
                    while (offset < bytes.size) {
                        // Writes go out in 64 KiB slices. A 150 KiB document goes as 64 + 64 + 22
                        // KiB, once per copy.
                        val end = minOf(offset + CHUNK_BYTES, bytes.size)
                        out.write(bytes, offset, end - offset)
                        offset = end
                    }
                    out.flush()
                }
            }
            // -1 tells the caller that no page count is known for raw sends.
            return -1
        } catch (e: IOException) {
            throw IOException("Could not send to $host:$port — ${e.message}")
        }
    }

    // ---------------------------------------------------------------------------------------------
    // IPP Print-Job (RFC 2910)
    // ---------------------------------------------------------------------------------------------

    private const val TAG_OPERATION = 0x01
    private const val TAG_JOB = 0x02
    private const val TAG_END = 0x03
    private const val TAG_INTEGER = 0x21
    private const val TAG_BOOLEAN = 0x22
    private const val TAG_ENUM = 0x23
    private const val TAG_TEXT = 0x41
    private const val TAG_NAME = 0x42
    private const val TAG_KEYWORD = 0x44
    private const val TAG_URI = 0x45
    private const val TAG_CHARSET = 0x47
    private const val TAG_NATURAL_LANGUAGE = 0x48
    private const val TAG_MIME = 0x49

    private const val OP_PRINT_JOB = 0x0002
    private const val OP_GET_PRINTER_ATTRIBUTES = 0x000B

    /**
     * These three codes all mean the printer accepted the request. 0x0001 and 0x0002 mean it
     * ignored or substituted some attributes.
     */
    private val SUCCESS_STATUSES = setOf(0x0000, 0x0001, 0x0002)
    // Statuses that mean "I choked on an attribute/value", worth a retry with fewer opinions.
    private val ATTRIBUTE_ERRORS = setOf(0x040A, 0x040B, 0x040E)

    /**
     * Sends one Print-Job carrying the job template. If the printer rejects the optional settings,
     * the job is sent once more without them, but still with its copies. Returns [expectedPages]
     * when the printer accepts it.
     */
    private fun printIpp(
        host: String, port: Int, path: String, bytes: ByteArray, mime: String,
        jobName: String, copies: Int, options: JobOptions?, expectedPages: Int
    ): Int {
        val printerUri = "ipp://$host:$port$path"
        fun attempt(includeExtras: Boolean) =
            postIpp(host, port, path, buildRequest(OP_PRINT_JOB, printerUri, jobName, mime, bytes) {
                if (includeExtras) {
                    writeJobTemplate(options, copies)
                } else if (copies > 1) {
                    write(TAG_JOB)
                    intAttr("copies", copies)
                }
            })

        var (status, attrs) = attempt(includeExtras = true)
        // Only these three statuses trigger the retry, and only once. The retry drops the job
        // template but for copies, so the operation attributes, including document-format, are
        // sent again unchanged.
        if (status in ATTRIBUTE_ERRORS) {
            AgentLog.log("Printer rejected optional job settings (${describeStatus(status)}) — "
                    + "retrying with defaults.")
            val retry = attempt(includeExtras = false)
            status = retry.first
            attrs = retry.second
        }
        if (status in SUCCESS_STATUSES) {
            // job-id comes back as a decimal string, because integer values are turned into text
            // by decodeValue.
            val jobId = attrs["job-id"]
            AgentLog.log("IPP accepted ${jobName}${jobId?.let { " as job #$it" } ?: ""} at $host:$port$path.")
            return expectedPages
        }
        // status-message is preferred, and job-state-message is used only when it is absent.
        val detail = attrs["status-message"] ?: attrs["job-state-message"]
        val text = describeStatus(status)
        throw IOException("Printer rejected the job: $text${detail?.let { " — $it" } ?: ""}")
    }

    /**
     * The job template: copies (only when more than one), sides, media and color mode from [options]
     * (one-sided, A4 and monochrome when absent), and print quality.
     */
    private fun ByteArrayOutputStream.writeJobTemplate(options: JobOptions?, copies: Int) {
        // Job template attributes go in their own group, after the operation attributes.
        write(TAG_JOB)
        // Copies is sent only above 1. For one copy, the printer's default is left to apply.
        if (copies > 1) intAttr("copies", copies)
        keywordAttr("sides", if (options?.isDuplex == true) "two-sided-long-edge" else "one-sided")
        keywordAttr("media", mediaFor(options?.paperSize))
        keywordAttr("print-color-mode", if (options?.isColor == true) "color" else "monochrome")
        // print-quality is an enum: 4 = normal.
        intAttr("print-quality", 4, TAG_ENUM)
    }

    /** PWG media name for the page's paper size; A4 unless another size is asked for. */
    private fun mediaFor(paperSize: String?): String = when (paperSize) {
        "photo-4x6" -> "na_index-4x6_4x6in"
        "legal" -> "na_legal_8.5x14in"
        "a3" -> "iso_a3_297x420mm"
        else -> "iso_a4_210x297mm"
    }

    /**
     * Builds an IPP request: header, operation attributes, any extra attributes from [writeExtras],
     * END, then the document data. Job name, document format and document are left out when null.
     */
    private fun buildRequest(
        operation: Int, printerUri: String, jobName: String?, documentMime: String?, document: ByteArray?,
        writeExtras: ByteArrayOutputStream.() -> Unit
    ): ByteArray {
        val request = ByteArrayOutputStream()
        request.write(1); request.write(1) // version 1.1
        // The operation id is 2 bytes big-endian. Print-Job (0x0002) becomes 00 02.
        request.write((operation ushr 8) and 0xFF); request.write(operation and 0xFF)
        // The request id is always 1, because each request goes over its own connection and only
        // one reply is ever read.
        request.write(0); request.write(0); request.write(0); request.write(1) // request id 1

        request.write(TAG_OPERATION)
        request.textAttr(TAG_CHARSET, "attributes-charset", "utf-8")
        request.textAttr(TAG_NATURAL_LANGUAGE, "attributes-natural-language", "en")
        request.textAttr(TAG_URI, "printer-uri", printerUri)
        // This fixed user name is sent on every request, including the connection test.
        request.textAttr(TAG_NAME, "requesting-user-name", "printagent")
        if (jobName != null) request.textAttr(TAG_NAME, "job-name", jobName)
        if (documentMime != null) request.textAttr(TAG_MIME, "document-format", documentMime)

        request.writeExtras()

        request.write(TAG_END)
        // The document bytes follow END-of-attributes directly with no length prefix. The HTTP
        // body length is what bounds them.
        if (document != null) request.write(document, 0, document.size)
        return request.toByteArray()
    }

    private fun ByteArrayOutputStream.textAttr(tag: Int, name: String, value: String) {
        val data = value.toByteArray(Charsets.UTF_8)
        writeAttr(tag, name, data)
    }

    private fun ByteArrayOutputStream.keywordAttr(name: String, value: String) =
        textAttr(TAG_KEYWORD, name, value)

    private fun ByteArrayOutputStream.intAttr(name: String, value: Int, tag: Int = TAG_INTEGER) {
        // The value is written big-endian in two's complement, so a negative value keeps its sign.
        val data = byteArrayOf(
            (value ushr 24 and 0xFF).toByte(), (value ushr 16 and 0xFF).toByte(),
            (value ushr 8 and 0xFF).toByte(), (value and 0xFF).toByte()
        )
        writeAttr(tag, name, data)
    }

    /** A new named attribute (delimiter tags were written by the caller as a single byte). */
    private fun ByteArrayOutputStream.writeAttr(tag: Int, name: String, value: ByteArray) {
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        write(tag)
        // Name and value lengths are 2-byte big-endian, so each is limited to 65535 bytes. A
        // 4-byte integer is written as 00 04 followed by its four bytes.
        write((nameBytes.size ushr 8) and 0xFF); write(nameBytes.size and 0xFF)
        write(nameBytes)
        write((value.size ushr 8) and 0xFF); write(value.size and 0xFF)
        write(value)
    }

    // ---------------------------------------------------------------------------------------------
    // Response parsing
    // ---------------------------------------------------------------------------------------------

    /**
     * Posts an IPP request and returns (status-code, attributes). Throws IppException when the reply
     * is not IPP, and IOException on transport failure.
     */
    private fun postIpp(host: String, port: Int, path: String, payload: ByteArray): Pair<Int, Map<String, String>> {
        val url = URL("http://$host:$port$path")
        var conn: HttpURLConnection? = null
        try {
            val connection = url.openConnection() as HttpURLConnection
            conn = connection
            connection.apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                // Streaming with a fixed length sends Content-Length and avoids buffering the
                // payload a second time. The payload written must be exactly payload.size bytes.
                setFixedLengthStreamingMode(payload.size)
                setRequestProperty("Content-Type", "application/ipp")
                setRequestProperty("Accept", "application/ipp")
            }
            connection.outputStream.use { it.write(payload) }
            val http = connection.responseCode
            // Non-2xx replies are still read, because printers can return an IPP body with an HTTP
            // error status. If there is no stream, the body is empty and falls into the check
            // below.
            val body = (if (http in 200..299) connection.inputStream else connection.errorStream)?.readBytes() ?: ByteArray(0)
            if (body.size < 8) {
                throw IppException("The printer answered HTTP $http but not an IPP response — is $host:$port$path really this printer's IPP endpoint?")
            }
            return parseIppResponse(body)
        } catch (e: IppException) {
            throw e
        } catch (e: IOException) {
            throw IOException("Could not reach the printer at $host:$port — ${e.message}")
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Reads the status code, then name/value attributes until END. Group delimiter tags (0x01–0x07)
     * reset the current attribute name; only the first value of each attribute is kept.
     */
    private fun parseIppResponse(b: ByteArray): Pair<Int, Map<String, String>> {
        if (b.size < 8) throw IppException("IPP response is only ${b.size} bytes long.")
        // Bytes 0–1 are the version and 4–7 the request id, so the status sits in bytes 2–3 and
        // attributes start at offset 8. For example, 00 00 is successful-ok and 04 0B is
        // attributes-or-values-not-supported.
        val status = ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
        // Insertion order follows the reply, which keeps the first occurrence of each name.
        val attrs = LinkedHashMap<String, String>()
        var i = 8
        var lastName = ""

        fun u16(at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

        while (i < b.size) {
            val tag = b[i].toInt() and 0xFF; i++
            when {
                tag == TAG_END -> return status to attrs
                // Group delimiter tags are one byte with no name or value, so the loop moves on at
                // once. Clearing lastName stops a following zero-length name from being attached
                // to an attribute in the previous group.
                tag in 0x01..0x07 -> { lastName = ""; continue } // group delimiter tag
                // A reply cut short, whether here or at the checks below, keeps the attributes
                // decoded so far and still returns the status.
                i + 2 > b.size -> break
            }
            val nameLen = u16(i); i += 2
            if (i + nameLen > b.size) break
            val name = String(b, i, nameLen, Charsets.UTF_8); i += nameLen
            if (i + 2 > b.size) break
            val valueLen = u16(i); i += 2
            if (i + valueLen > b.size) break
            val value = decodeValue(tag, b, i, valueLen)
            i += valueLen
            // A zero-length name marks an extra value of the previous attribute. Only the first
            // value seen for a name is stored, so later duplicates never overwrite it.
            if (nameLen > 0) {
                lastName = name
                if (!attrs.containsKey(name)) attrs[name] = value
            } else if (lastName.isNotEmpty()) {
                // Additional value of a 1setOf attribute — keep the first, it's what callers read.
                if (!attrs.containsKey(lastName)) attrs[lastName] = value
            }
        }
        return status to attrs
    }

    /**
     * Integers and enums are decoded only when exactly 4 bytes long, and booleans only when 1
     * byte. Any other value, including one of a mismatched length, is read as UTF-8 text.
     */
    private fun decodeValue(tag: Int, b: ByteArray, offset: Int, length: Int): String = when {
        (tag == TAG_INTEGER || tag == TAG_ENUM) && length == 4 ->
            (((b[offset].toInt() and 0xFF) shl 24) or ((b[offset + 1].toInt() and 0xFF) shl 16) or
                ((b[offset + 2].toInt() and 0xFF) shl 8) or (b[offset + 3].toInt() and 0xFF)).toString()
        // Only a byte of exactly 1 is true, and every other byte is false.
        tag == TAG_BOOLEAN && length == 1 -> if (b[offset].toInt() == 1) "true" else "false"
        else -> String(b, offset, length, Charsets.UTF_8)
    }

    private class IppException(message: String) : IOException(message)

    /** IPP status-code → readable text. */
    private fun describeStatus(code: Int): String = when (code) {
        0x0000 -> "successful-ok"
        0x0001 -> "successful-ok (unsupported attributes ignored)"
        0x0002 -> "successful-ok (conflicting attributes substituted)"
        0x0400 -> "client-error-bad-request"
        0x0401 -> "client-error-forbidden"
        0x0402 -> "client-error-not-authenticated"
        0x0403 -> "client-error-not-authorized"
        0x0404 -> "client-error-not-found — check the IPP path (usually /ipp/print)"
        0x0405 -> "client-error-timeout"
        0x0406 -> "client-error-not-accepted"
        0x0407 -> "client-error-canceled"
        0x0408 -> "client-error-request-entity-too-large"
        0x0409 -> "client-error-request-value-too-long"
        0x040A -> "client-error-document-format-not-supported"
        0x040B -> "client-error-attributes-or-values-not-supported"
        0x040C -> "client-error-uri-scheme-not-supported"
        0x040D -> "client-error-charset-not-supported"
        0x040E -> "client-error-conflicting-attributes"
        0x040F -> "client-error-compression-not-supported"
        0x0410 -> "client-error-compression-not-defeated"
        0x0411 -> "client-error-printer-is-deactivated"
        0x0412 -> "client-error-too-many-documents"
        0x0500 -> "server-error-internal-error"
        0x0501 -> "server-error-operation-not-supported — this printer may not speak IPP on that path"
        0x0502 -> "server-error-service-unavailable"
        0x0503 -> "server-error-version-not-supported"
        0x0504 -> "server-error-device-error (paper jam / out of paper / toner)"
        0x0505 -> "server-error-temporary-error"
        0x0506 -> "server-error-not-accepted"
        0x0507 -> "server-error-busy"
        0x0508 -> "server-error-job-canceled"
        0x0509 -> "server-error-multiple-document-jobs-not-supported"
        else -> "IPP status 0x" + code.toString(16)
    }

    /** Get-Printer-Attributes — what "Test connection" sends on the IPP transport. */
    private fun testIpp(host: String, port: Int, path: String): String {
        val printerUri = "ipp://$host:$port$path"
        val (status, attrs) = postIpp(host, port, path,
            buildRequest(OP_GET_PRINTER_ATTRIBUTES, printerUri, null, null, null) { })
        if (status !in SUCCESS_STATUSES) {
            val detail = attrs["status-message"]
            throw IOException("IPP error at $host:$port$path: ${describeStatus(status)}${detail?.let { " — $it" } ?: ""}")
        }
        val model = attrs["printer-make-and-model"] ?: attrs["printer-name"] ?: "unnamed printer"
        // printer-state enum values: 3 is idle, 4 is printing and 5 is stopped. An unparsable
        // value leaves the state out of the message.
        val state = attrs["printer-state"]?.toIntOrNull()?.let {
            when (it) { 3 -> "idle"; 4 -> "printing"; 5 -> "stopped"; else -> "state $it" }
        }
        val queued = attrs["queued-job-count"]
        return buildString {
            append("IPP OK — $model on $host:$port$path")
            if (state != null) append(" · $state")
            if (queued != null) append(" · $queued queued")
        }
    }

    /** Opens a raw-printing socket and reads whatever the printer announces. */
    private fun testRaw(host: String, port: Int): String {
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                // This short timeout bounds the banner wait. Printers that never answer PJL still
                // pass after about 3 seconds.
                socket.soTimeout = 3000
                var banner: String? = null
                try {
                    val out = socket.getOutputStream()
                    // This is the PJL Universal Exit Language sequence followed by an INFO ID
                    // query, which asks the printer to report its model.
                    out.write("\u001B%-12345X@PJL INFO ID\r\n".toByteArray(Charsets.US_ASCII))
                    out.flush()
                    banner = readBanner(socket.getInputStream())
                        .lineSequence().map { it.trim() }
                        .firstOrNull { it.startsWith("@PJL") || it.contains("MODEL", ignoreCase = true) }
                } catch (_: Exception) {
                    // Silence is fine — raw printing is one-way; the connect succeeding IS the test.
                }
                return if (banner != null) {
                    "RAW OK — $host:$port answered: $banner"
                } else {
                    "RAW OK — port $port is open on $host (no identification reply)."
                }
            }
        } catch (e: IOException) {
            throw IOException("Could not reach $host:$port — ${e.message}")
        }
    }

    private fun readBanner(input: InputStream): String {
        val buffer = ByteArray(BANNER_BYTES)
        val out = ByteArrayOutputStream()
        try {
            // The size is checked before each read, so up to 511 + 512 = 1023 bytes can be
            // collected.
            while (out.size() < BANNER_BYTES) {
                val n = input.read(buffer)
                if (n == -1) break
                out.write(buffer, 0, n)
            }
        } catch (_: Exception) {
            // Timeout mid-read keeps whatever arrived.
        }
        // Reading the banner as US-ASCII turns any non-ASCII bytes into replacement characters
        // instead of throwing.
        return out.toString("US-ASCII")
    }
}
