package com.brivomex.printagent

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.ShopServer
import stubs.ShopServer.Order
import stubs.ShopServer.Report
import stubs.UsbPrinterConnection
import stubs.UsbPrinterStandIn
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread

/** Orders printed through each transport, against the printers' stand-ins, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterConnection::class])
class PrinterTest : AgentTestBase() {
    private val flyer = File("examples/flyer.pdf")

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun wifiPhone(server: ShopServer, port: Int, raw: Boolean) = pairedPhone(server).also { p ->
        p.act("choose modeSpinner 2")
        if (raw) p.act("choose wifiProtocolSpinner 1")
        p.act("type wifiHostInput 127.0.0.1")
        p.act("type wifiPortInput $port")
    }

    @Test
    fun ippOrderIsKeptByThePrinterByteForByteAndReportedCompleted() {
        val spool = tmp.newFolder("spool")
        val port = freePort()
        val printer = ProcessBuilder("bash", "stubs/ipp-printer.sh", spool.path, "$port")
            .redirectErrorStream(true).redirectOutput(File(tmp.root, "ipp.log")).start()
        try {
            val order = JSONObject().put("copies", 2).put("color_mode", "color").put("sides", "two-sided-long-edge")
            // The printer has no A3, so it refuses W-2's job template and the app retries.
            val server = server(Order("W-1", order, listOf(flyer)), Order("W-2", JSONObject(order.toString()).put("paper_size", "a3"), listOf(flyer)))
            val p = wifiPhone(server, port, raw = false)
            assertTrue(p.waitUntil(10.0) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess })
            p.act("tap wifiTestButton")
            assertTrue(p.waitUntil(10.0) { p.text("wifiTestResult").startsWith("IPP OK — Example Printer on 127.0.0.1:$port/ipp/print") })
            runOrders(p, server)
            val label = "Wi-Fi printer 127.0.0.1:$port (IPP)"
            assertEquals(
                listOf(Report("W-1", "downloading", null, null, null), Report("W-1", "printing", label, null, null),
                    Report("W-1", "completed", label, 2, null)),
                server.reports.take(3),
            )
            assertEquals(Report("W-2", "completed", label, 2, null), server.reports.last())
            assertTrue(logHas("retrying with defaults"))
            val kept = { spool.walk().filter { it.isFile && it.name.endsWith(".pdf") }.sorted().toList() }
            assertTrue(p.waitUntil(10.0) { kept().size == 2 && kept().all { File("$it.env").exists() } })
            assertArrayEquals(flyer.readBytes(), kept().first().readBytes())
            // The job's options reach the printer, and the retry still asks for both copies.
            val (first, retried) = kept().map { File("$it.env").readLines() }
            assertTrue(first.containsAll(listOf("IPP_COPIES=2", "IPP_SIDES=two-sided-long-edge", "IPP_MEDIA=iso_a4_210x297mm")))
            assertTrue("IPP_COPIES=2" in retried)
        } finally {
            printer.destroy()
            printer.waitFor()
        }
    }

    @Test
    fun rawOrderSendsEachFileOncePerCopyAndAWordFileIsReportedFailed() {
        val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val received = Collections.synchronizedList(mutableListOf<ByteArray>())
        thread(isDaemon = true) {
            while (true) try { listener.accept().use { received.add(it.getInputStream().readBytes()) } } catch (e: IOException) { break }
        }
        try {
            val a = file("a.pdf")
            val b = file("b.txt", "plain text page\n")
            val server = server(Order("R-1", JSONObject().put("copies", 2), listOf(a, b)),
                Order("R-2", JSONObject(), listOf(file("letter.docx", "PK"))))
            runOrders(wifiPhone(server, listener.localPort, raw = true), server)
            assertEquals(listOf("downloading", "printing", "completed"), server.reports.filter { it.order == "R-1" }.map { it.status })
            assertEquals(4, server.reports.first { it.status == "completed" }.pages)
            val failed = server.reports.last()
            assertEquals("R-2" to "failed", failed.order to failed.status)
            assertTrue(failed.note!!.endsWith("print this order from the Windows agent."))
            assertArrayEquals(a.readBytes() + a.readBytes(), received[received.size - 2])
            assertArrayEquals(b.readBytes() + b.readBytes(), received.last())
        } finally {
            listener.close()
        }
    }

    @Test
    fun usbOrderReachesTheAllowedPrinterOncePerCopy() {
        // A second file with the same name must not take the first one's place.
        val menu = File(tmp.newFolder("second"), flyer.name).apply { writeBytes(File("examples/menu.pdf").readBytes()) }
        val server = server(Order("U-1", JSONObject().put("copies", 2), listOf(flyer, menu)))
        val p = pairedPhone(server)
        p.act("choose modeSpinner 1")
        p.act("plug usb")
        p.act("tap usbPickButton")
        p.act("choose dialog 0")
        p.act("allow usb")
        assertTrue(logHas("USB printer allowed: Stand-in USB Printer"))
        assertEquals("Paired · USB: Stand-in USB Printer · tap Start agent", p.text("statusView"))
        runOrders(p, server)
        assertEquals(Report("U-1", "completed", "Stand-in USB Printer", 6, null), server.reports.last())
        assertArrayEquals(flyer.readBytes() + flyer.readBytes() + menu.readBytes() + menu.readBytes(), UsbPrinterStandIn.sink!!.readBytes())
    }

    @Test
    fun wifiTestConnectionNeedsAnIpAndReportsAPortWhereNothingListens() {
        val p = Phone().also { phone = it }
        p.act("choose modeSpinner 2")
        p.act("tap wifiTestButton")
        assertEquals("Enter the printer's IP address first.", ShadowToast.getTextOfLatestToast())
        val port = freePort()
        p.act("type wifiHostInput 127.0.0.1")
        p.act("type wifiPortInput $port")
        p.act("tap wifiTestButton")
        assertTrue(p.waitUntil(10.0) { p.text("wifiTestResult").startsWith("FAILED — Could not reach the printer at 127.0.0.1:$port") })
    }
}
