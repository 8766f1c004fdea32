package com.brivomex.printagent

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.UsbPrinterConnection
import stubs.UsbPrinterStandIn
import java.io.File

/**
 * The start: plays the phone's part around the real MainActivity, hosted by Robolectric.
 * `mvn -q test -Dtest=AppLauncher -Dactions=FILE` runs each line of FILE as a person's action
 * (see README) and prints what the screen then shows; at the end it saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [UsbPrinterConnection::class])
class AppLauncher {
    @Test
    fun run() {
        val actions = File(System.getProperty("actions") ?: error("Give the actions file: -Dactions=FILE"))
        val phone = Phone(verbose = true)
        for (line in actions.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            phone.act(line)
        }
        val shot = File(System.getProperty("screenshot") ?: "target/screenshot.png").absoluteFile
        phone.screenshot(shot)
        println("Screenshot saved: $shot")
        phone.close()
    }
}

/**
 * The phone around the app: the screen a person acts on, and Android's part (starting and stopping
 * AgentService when the app asks, the USB permission answer, the main looper running).
 */
class Phone(private val verbose: Boolean = false) {
    private val app: Application = org.robolectric.RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    private var service: ServiceController<AgentService>? = null
    private var usbDevice: android.hardware.usb.UsbDevice? = null
    private var lastToast: Toast? = null
    private var lastDialog: AlertDialog? = null
    private var shown = mutableMapOf<String, String>()
    private var logLines = 0

    init { step() }

    fun <T : View> view(name: String): T =
        activity.findViewById(activity.resources.getIdentifier(name, "id", activity.packageName))

    fun text(name: String) = view<TextView>(name).text.toString()

    /** One line of the actions file. */
    fun act(line: String) {
        val words = line.split(Regex("\\s+"), limit = 3)
        val arg = words.getOrElse(2) { "" }
        when (words[0]) {
            "type" -> view<EditText>(words[1]).setText(arg)
            "tap" -> view<View>(words[1]).performClick()
            "choose" -> if (words[1] == "dialog") shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(arg.toInt())
                else view<Spinner>(words[1]).setSelection(arg.toInt())
            "wait" -> waitUntil(words[1].toDouble()) { false }
            "plug" -> usbDevice = UsbPrinterStandIn.plug(app, File(System.getProperty("usbOut") ?: "target/usb-printer.out").absoluteFile)
                .also { say("USB printer plugged in: ${Prefs.deviceNameOf(it)}; its bytes go to ${UsbPrinterStandIn.sink}") }
            "allow" -> UsbPrinterStandIn.allow(app, usbDevice ?: error("plug usb first"))
            else -> error("Unknown action: $line")
        }
        step()
    }

    /** Keeps the phone running until [done] or [seconds] pass; returns whether [done] came true. */
    fun waitUntil(seconds: Double, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return true
            Thread.sleep(50)
        }
        step()
        return done()
    }

    /** Runs the main looper, plays Android's part for the service, and prints what changed on screen. */
    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent: Intent = shadowApp.nextStartedService ?: break
            if (intent.component?.className == AgentService::class.java.name && service == null) {
                service = Robolectric.buildService(AgentService::class.java, intent).create().startCommand(0, 1)
            }
        }
        while (shadowApp.nextStoppedService != null) stopService()
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) stopService()
        shadowOf(Looper.getMainLooper()).idle()
        if (verbose) show()
    }

    private fun stopService() {
        service?.destroy()
        service = null
    }

    private fun show() {
        for (name in listOf("statusView", "wifiTestResult")) {
            val now = text(name)
            if (now.isNotEmpty() && shown[name] != now) say("[$name] $now")
            shown[name] = now
        }
        val toast = ShadowToast.getLatestToast()
        if (toast != null && toast !== lastToast) say("[toast] ${ShadowToast.getTextOfLatestToast()}")
        lastToast = toast
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        if (dialog != null && dialog !== lastDialog) {
            val d = shadowOf(dialog)
            val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)
                .mapNotNull { dialog.getButton(it)?.text?.toString()?.takeIf { t -> t.isNotEmpty() } }
            say("[dialog] ${d.title}" + (d.message?.let { " — $it" } ?: "") +
                (runCatching { d.items }.getOrNull()?.let { " items: ${it.toList()}" } ?: "") + " buttons: $buttons")
        }
        lastDialog = dialog
        val log = text("logView").lines().filter { it.isNotEmpty() }
        if (log.size < logLines) logLines = 0
        log.drop(logLines).forEach { say("[log] $it") }
        logLines = log.size
    }

    private fun say(line: String) { if (verbose) println("  $line") }

    fun screenshot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Stops the agent (waiting for its loop to end) and closes the screen. */
    fun close() {
        if (service != null) {
            val stopped = AgentLog.all().count { it.endsWith("Agent stopped.") }
            stopService()
            waitUntil(10.0) { AgentLog.all().count { it.endsWith("Agent stopped.") } > stopped }
        }
        controller.pause().stop().destroy()
    }
}
