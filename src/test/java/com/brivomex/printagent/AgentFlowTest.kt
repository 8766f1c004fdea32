package com.brivomex.printagent

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.ShopServer

/** Pairing, polling and reporting through MainActivity, AgentService, JobRunner and ApiClient against the shop stand-in. */
@RunWith(RobolectricTestRunner::class)
class AgentFlowTest : AgentTestBase() {
    private fun order(status: String = "queued") = ShopServer.Order("A-1", JSONObject(), listOf(file("doc.pdf")), status)

    @Test
    fun pairingStoresTheKeyAndAUsedCodeShowsTheServersRefusal() {
        val server = server()
        val p = pairedPhone(server)
        assertTrue(p.waitUntil(5.0) { p.text("statusView") == "Paired · System print framework · tap Start agent" })
        p.act("type codeInput ABC123")
        p.act("tap pairButton")
        assertTrue(p.waitUntil(10.0) { p.text("statusView") == "Pairing code 'ABC123' is unknown or already used." })
        assertEquals("Pairing code 'ABC123' is unknown or already used.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withAutoPrintOffAnOrderIsHeldAndStopEndsTheAgent() {
        val server = server(order())
        val p = pairedPhone(server)
        p.act("tap autoPrintCheck")
        p.act("tap startButton")
        assertTrue(p.waitUntil(10.0) { logHas("Order A-1 received but auto-print is OFF — held.") })
        assertTrue(logHas("Printer synced: Android print framework (system mode)."))
        assertEquals(listOf("Android print framework (android)"), server.printers)
        assertTrue(server.reports.isEmpty())
        p.act("tap startButton")
        assertTrue(p.waitUntil(10.0) { AgentLog.all().last().endsWith("Agent stopped.") })
    }

    @Test
    fun anOrderLeftMidSpoolIsReportedFailedAndNotDownloaded() {
        val server = server(order(status = "downloading"))
        val p = pairedPhone(server)
        p.act("tap startButton")
        assertTrue(p.waitUntil(10.0) { server.reports.isNotEmpty() })
        val report = server.reports.single()
        assertEquals("failed", report.status)
        assertTrue(report.note!!.startsWith("Agent restarted while this job was in progress."))
        assertTrue(server.downloads.isEmpty())
    }

    @Test
    fun aFileChangedAfterQueueingFailsItsChecksumAndTheOrderIsReportedFailed() {
        val order = order()
        val server = server(order)
        order.files[0].writeText(order.files[0].readText().replace("Page", "Pagf"))
        val p = pairedPhone(server)
        p.act("tap startButton")
        assertTrue(p.waitUntil(10.0) { server.reports.any { it.status == "failed" } })
        assertEquals(listOf("downloading", "failed"), server.reports.map { it.status })
        assertTrue(server.reports.last().note!!.contains("checksum mismatch"))
    }

    @Test
    fun unreachableServerIsRetriedAndARestartedServerRefusesTheOldKey() {
        val first = server()
        val p = pairedPhone(first)
        first.stop()
        p.act("tap startButton")
        assertTrue(p.waitUntil(10.0) { logHas("Retrying in 30s…") })
        assertTrue(logHas("Poll error"))
        p.act("tap startButton")
        assertTrue(p.waitUntil(10.0) { AgentLog.all().last().endsWith("Agent stopped.") })
        server(port = first.port)
        p.act("tap startButton")
        assertTrue(p.waitUntil(10.0) { logHas("Server refused the agent: Unknown device key — pair this device again.") })
        assertTrue(p.waitUntil(10.0) { !AgentService.isRunning })
    }
}
