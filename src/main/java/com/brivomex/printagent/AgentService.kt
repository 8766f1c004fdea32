package com.brivomex.printagent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Foreground service: keeps one calm worker loop alive.
 *
 * - Long-polls the server and logs the reason (and server message if any).
 * - Prints when the server hands over a job, via JobRunner.
 * - Honours the "Auto-print" toggle: with it off, jobs are fetched but not
 *   printed (held).
 * - When the server refuses the agent, exits cleanly without printing.
 */
class AgentService : Service() {

    @Volatile private var stopRequested = false
    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start command while the loop is alive must not start a second worker.
        if (isRunning) return START_STICKY
        createChannel()
        startForeground(NOTIF_ID, notification("Agent starting…"))
        // Reset here, since onDestroy sets it when a stop is requested.
        stopRequested = false
        isRunning = true
        Prefs.init(this)
        // This is a daemon thread, so it never keeps the process alive on its own.
        worker = Thread({ loop() }, "rsr-agent-loop").apply {
            isDaemon = true
            start()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopRequested = true
        isRunning = false
        // The interrupt cuts short a pending Thread.sleep, so the loop exits without waiting out
        // the backoff.
        worker?.interrupt()
        super.onDestroy()
    }

    private fun loop() {
        if (!Prefs.isPaired()) {
            AgentLog.log("Agent not paired — pair first in the app.")
            stopSelf(); return
        }

        val api = ApiClient(Prefs.serverUrl, Prefs.deviceKey)
        // The wait is 15 s after a normal poll. Errors double it: 30, 60, 120, 240, then a cap of
        // 300.
        var backoff = 15 // seconds, grows on transient errors

        // Report printers once at start so the backend has current data.
        val printerLabel = when (Prefs.printMode) {
            "usb" -> Prefs.selectedUsbPrinterName(this) ?: "USB printer"
            "wifi" -> WifiPrintHelper.label(Prefs.wifiHost, Prefs.wifiPort, Prefs.wifiProtocol)
            else -> "Android print framework"
        }
        try {
            val type = when (Prefs.printMode) {
                "usb" -> "usb"
                "wifi" -> "network"
                else -> "android"
            }
            // A failed sync is only logged, and polling still starts.
            api.syncPrinters(printerLabel, type)
            AgentLog.log("Printer synced: $printerLabel (${Prefs.printMode} mode).")
        } catch (e: Exception) {
            AgentLog.log("Printer sync failed: ${e.message}")
        }

        // In Wi-Fi mode, log printer reachability at startup.
        if (Prefs.printMode == "wifi") {
            try {
                val msg = WifiPrintHelper.testConnection(
                    Prefs.wifiHost, Prefs.wifiPort, Prefs.wifiProtocol, Prefs.wifiPath
                )
                AgentLog.log(msg)
            } catch (e: Exception) {
                AgentLog.log("Wi-Fi printer unreachable: ${e.message}")
            }
        }

        val runner = JobRunner(this, api)

        while (!stopRequested && !Thread.currentThread().isInterrupted) {
            try {
                val result = api.pollNext()
                // A refusal ends the loop for good. It falls through to "Agent stopped." and
                // stopSelf.
                if (!result.ok) {
                    // Server refused the agent. Do NOT print.
                    AgentLog.log("Server refused the agent: ${result.message ?: result.reason ?: "unknown"}")
                    break
                }
                // Log any reason the server gave for this poll.
                result.reason?.let { AgentLog.log("Server: ${result.message ?: it}") }
                val job = result.job
                if (job != null) {
                    if (Prefs.autoPrint) {
                        AgentLog.log(
                            "Order ${job.orderNumber} received " +
                                "(${job.files.size} file(s), ${job.options.totalCopies} copy(s))."
                        )
                        runner.run(job)
                        // The continue skips the sleep below.
                        backoff = 15
                        // Poll again right away after printing.
                        continue
                    }
                    // Auto-print OFF: fetched but not printed.
                    AgentLog.log("Order ${job.orderNumber} received but auto-print is OFF — held.")
                }
                // A held job or an empty poll still waits the base 15 s before the next poll.
                backoff = 15 // keep the loop calm
            } catch (e: Exception) {
                // An exception caused by stopping, such as an interrupt, ends the loop without
                // counting as a poll error.
                if (stopRequested) break
                AgentLog.log("Poll error: ${e.message}")
                backoff = (backoff * 2).coerceAtMost(300)
                AgentLog.log("Retrying in ${backoff}s…")
            }
            // Being interrupted during the wait also ends the loop.
            try { Thread.sleep(backoff * 1000L) } catch (ie: InterruptedException) { break }
        }
        AgentLog.log("Agent stopped.")
        // This is cleared here so a later start command can launch a new loop.
        isRunning = false
        stopSelf()
    }

    private fun createChannel() {
        val ch = NotificationChannel(
            CHANNEL_ID, "Print agent",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Shows that the RSR QR Print agent is running" }
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    private fun notification(text: String): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("RSR QR Print agent")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_print)
            .setOngoing(true)
            .build()

    companion object {
        private const val CHANNEL_ID = "rsr_agent"
        private const val NOTIF_ID = 1001

        @Volatile var isRunning: Boolean = false
            private set
    }
}
