/*
 * STAND-IN for the print shop's server, which can't be had here. It serves exactly what the app's
 * ApiClient calls, on loopback only, with real state kept in memory for as long as it runs:
 * pairing codes, device keys, orders made from real files on disk, their leases and statuses.
 *
 * Start it (see README): mvn -q test-compile exec:java -Dsetup=SETUP_FILE
 * The setup file has one item a line (paths are relative to the file; '#' starts a comment):
 *   port 8088
 *   poll_wait 3
 *   code ABC123
 *   order A-1001 copies=2 color_mode=color sides=two-sided-long-edge paper_size=a4 status=queued a.pdf b.pdf
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors

class ShopServer(
    port: Int,
    codes: Collection<String>,
    orders: List<Order>,
    private val pollWaitMs: Long = 3000,
) {
    /** One order; each file's size, checksum and page count are taken from the file when the order is queued. */
    class Order(val number: String, val options: JSONObject, val files: List<File>, var status: String = "queued") {
        var id = 0L
        var device: String? = null
        val sizes = files.map { it.length() }
        val checksums = files.map { sha256(it.readBytes()) }
        val pages = files.map { pageCount(it) }
    }

    data class Report(val order: String, val status: String, val printer: String?, val pages: Int?, val note: String?)

    private val lock = Object()
    private val codes = codes.toMutableSet()
    private val devices = mutableMapOf<String, Int>()
    val orders: List<Order> = orders
    val reports = mutableListOf<Report>()
    val printers = mutableListOf<String>()
    val downloads = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        orders.forEachIndexed { i, order -> order.id = 1001L + i }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "shop-stand-in").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                send(ex, 500, fail("server_error", e.toString()))
            }
        }
        server.start()
    }

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (ex.requestMethod == "POST" && path == "/api/agent/pair") return pair(ex, body.optString("code"))
        val key = ex.requestHeaders.getFirst("X-Device-Key") ?: ""
        val device = synchronized(lock) { devices[key] }
            ?: return send(ex, 401, fail("unknown_device", "Unknown device key — pair this device again."))
        val parts = path.trim('/').split('/')
        when {
            ex.requestMethod == "POST" && path == "/api/agent/printers" -> {
                val printer = "${body.optString("name")} (${body.optString("type")})"
                synchronized(lock) { printers.add(printer) }
                log("device $device synced printer: $printer")
                send(ex, 200, JSONObject().put("ok", true))
            }
            ex.requestMethod == "GET" && path == "/api/agent/next" -> poll(ex, key)
            ex.requestMethod == "POST" && parts.size == 5 && parts[2] == "jobs" && parts[4] == "status" ->
                report(ex, key, parts[3].toLongOrNull(), body)
            ex.requestMethod == "GET" && parts.size == 5 && parts[2] == "files" -> {
                val order = synchronized(lock) { heldBy(key, parts[3].toLongOrNull()) }
                val file = order?.files?.getOrNull((parts[4].toIntOrNull() ?: 0) - 1)
                    ?: return send(ex, 404, fail("not_found", "No such file for this device."))
                synchronized(lock) { downloads.add("${order.number}/${file.name}") }
                log("order ${order.number}: device $device downloads ${file.name}")
                val bytes = file.readBytes()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            else -> send(ex, 404, fail("not_found", "No such endpoint: ${ex.requestMethod} $path"))
        }
    }

    private fun pair(ex: HttpExchange, code: String) {
        val (key, id) = synchronized(lock) {
            if (!codes.remove(code)) null else UUID.randomUUID().toString().also { devices[it] = devices.size + 1 }.let { it to devices[it]!! }
        } ?: return send(ex, 403, fail("invalid_code", "Pairing code '$code' is unknown or already used."))
        log("code $code paired device $id")
        send(ex, 200, JSONObject().put("ok", true).put("device_key", key)
            .put("device", JSONObject().put("id", id).put("name", "Android agent $id").put("type", "android").put("auto_print", true))
            .put("shop", JSONObject().put("id", 1).put("name", "Stand-in print shop").put("accepting_orders", true)))
    }

    /** The order this device holds while it is unfinished, else the next queued one, else none after a wait. */
    private fun poll(ex: HttpExchange, key: String) {
        val deadline = System.currentTimeMillis() + pollWaitMs
        val order = synchronized(lock) {
            var found: Order? = null
            while (found == null) {
                found = orders.firstOrNull { it.device == key && it.status !in FINISHED }
                    ?: orders.firstOrNull { it.device == null && it.status !in FINISHED }?.also {
                        it.device = key
                        log("order ${it.number} leased to device ${devices[key]}")
                    }
                val left = deadline - System.currentTimeMillis()
                if (found != null || left <= 0) break
                lock.wait(left)
            }
            found
        } ?: return send(ex, 200, JSONObject().put("ok", true).put("reason", "no_jobs").put("message", "No orders waiting."))
        send(ex, 200, JSONObject().put("ok", true).put("job", jobJson(order)))
    }

    private fun report(ex: HttpExchange, key: String, id: Long?, body: JSONObject) {
        val r = synchronized(lock) {
            val order = heldBy(key, id) ?: return@synchronized null
            order.status = body.optString("status")
            Report(order.number, order.status, body.optString("printer").ifEmpty { null },
                if (body.has("pages_printed")) body.optInt("pages_printed") else null, body.optString("note").ifEmpty { null })
                .also { reports.add(it) }
        } ?: return send(ex, 409, fail("not_your_order", "Order $id is not held by this device."))
        log("order ${r.order}: ${r.status}" + listOfNotNull(r.printer, r.pages?.let { "$it page(s)" }, r.note)
            .joinToString(", ", " (", ")").takeIf { it != " ()" }.orEmpty())
        send(ex, 200, JSONObject().put("ok", true))
    }

    private fun heldBy(key: String, id: Long?) = orders.firstOrNull { it.id == id && it.device == key }

    private fun jobJson(order: Order): JSONObject {
        val files = JSONArray()
        order.files.forEachIndexed { i, f ->
            val mime = MIME[f.extension.lowercase()] ?: "application/octet-stream"
            files.put(JSONObject().put("id", i + 1).put("name", f.name).put("mime_type", mime)
                .put("size_bytes", order.sizes[i]).put("checksum", order.checksums[i]).put("pages", order.pages[i])
                .put("download_url", "/api/agent/files/${order.id}/${i + 1}")
                .put("needs_conversion", f.extension.lowercase() in OFFICE))
        }
        val options = JSONObject(order.options.toString()).put("total_pages", order.pages.sum())
        return JSONObject().put("id", order.id).put("order_number", order.number).put("status", order.status)
            .put("options", options).put("files", files)
    }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun fail(reason: String, message: String) = JSONObject().put("ok", false).put("reason", reason).put("message", message)

    private fun log(line: String) = println("[shop] $line")

    companion object {
        val FINISHED = setOf("completed", "failed", "cancelled")
        val OFFICE = setOf("doc", "docx", "ppt", "pptx")
        val MIME = mapOf(
            "pdf" to "application/pdf", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
            "txt" to "text/plain", "doc" to "application/msword", "ppt" to "application/vnd.ms-powerpoint",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        )

        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A PDF's pages are its /Type /Page objects; any other file counts as one page. */
        fun pageCount(file: File): Int = if (file.extension.lowercase() != "pdf") 1 else
            Regex("/Type\\s*/Page(?![a-zA-Z])").findAll(file.readBytes().toString(Charsets.ISO_8859_1)).count().coerceAtLeast(1)

        /** Reads a setup file (see the top of this file). */
        fun fromSetup(setup: File): ShopServer {
            var port = 8088
            var wait = 3L
            val codes = mutableListOf<String>()
            val orders = mutableListOf<Order>()
            for (raw in setup.readLines()) {
                val words = raw.substringBefore('#').trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                when (words.firstOrNull()) {
                    "port" -> port = words[1].toInt()
                    "poll_wait" -> wait = words[1].toLong()
                    "code" -> codes.add(words[1])
                    "order" -> {
                        val options = JSONObject()
                        var status = "queued"
                        val files = mutableListOf<File>()
                        for (w in words.drop(2)) {
                            val (k, v) = if ('=' in w) w.substringBefore('=') to w.substringAfter('=') else "" to w
                            when (k) {
                                "" -> files.add(File(setup.absoluteFile.parentFile, v))
                                "status" -> status = v
                                else -> options.put(k, v.toIntOrNull() ?: v)
                            }
                        }
                        orders.add(Order(words[1], options, files, status))
                    }
                }
            }
            return ShopServer(port, codes, orders, wait * 1000)
        }
    }
}

fun main(args: Array<String>) {
    val server = ShopServer.fromSetup(File(args.firstOrNull() ?: System.getProperty("setup") ?: error("Give the setup file: -Dsetup=FILE")))
    println("[shop] stand-in shop server on ${server.url}")
    server.orders.forEach { println("[shop] order ${it.number} (${it.status}): ${it.files.joinToString { f -> f.name }}") }
    Thread.currentThread().join()
}
