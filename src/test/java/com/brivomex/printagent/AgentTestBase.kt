package com.brivomex.printagent

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import stubs.ShopServer

/** A phone paired with an in-process shop stand-in; both are closed after each test. */
abstract class AgentTestBase {
    @get:Rule val tmp = TemporaryFolder()
    protected val servers = mutableListOf<ShopServer>()
    protected var phone: Phone? = null

    @After
    fun tearDown() {
        phone?.close()
        servers.forEach { it.stop() }
    }

    protected fun server(vararg orders: ShopServer.Order, port: Int = 0) =
        ShopServer(port, listOf("ABC123"), orders.toList(), pollWaitMs = 300).also { servers.add(it) }

    protected fun pairedPhone(server: ShopServer) = Phone().also { p ->
        phone = p
        p.act("type serverInput ${server.url}")
        p.act("type codeInput ABC123")
        p.act("tap pairButton")
        assertTrue(p.waitUntil(10.0) { Prefs.isPaired() })
    }

    protected fun logHas(text: String) = AgentLog.all().any { text in it }

    protected fun file(name: String, text: String = "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF\n") =
        tmp.newFile(name).apply { writeText(text) }

    /** The phone's agent runs [orders] until the stand-in has a final report for each. */
    protected fun runOrders(p: Phone, server: ShopServer) {
        p.act("tap startButton")
        assertTrue(p.waitUntil(30.0) { server.orders.all { it.status in ShopServer.FINISHED } })
    }
}
