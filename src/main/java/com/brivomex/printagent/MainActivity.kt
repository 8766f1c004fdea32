/*
 * Runs the agent's setup and status screen. It stores the server URL, the pairing result, the
 * print mode, the chosen USB printer and the Wi-Fi printer fields in Prefs, and it starts or stops
 * AgentService. Pairing and the Wi-Fi test run on plain background threads and hand their results
 * back through runOnUiThread. Picking a USB printer stores its ids and asks for permission; the
 * receiver registered in onCreate handles the answer and is unregistered in onDestroy. The
 * AgentLog listener set in onCreate mirrors the log into the screen and is cleared again in
 * onDestroy.
 */
package com.brivomex.printagent

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

/**
 * Single-screen setup + status: enter server URL and pairing code, pick print
 * mode (system print framework, a USB printer or a Wi-Fi printer), start/stop the agent.
 */
class MainActivity : Activity() {

    /**
     * All views are bound in onCreate right after setContentView; reading any of these lateinit
     * fields before that throws UninitializedPropertyAccessException.
     */
    private lateinit var serverInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var pairButton: Button
    private lateinit var modeSpinner: Spinner
    private lateinit var usbPickButton: Button
    private lateinit var wifiGroup: View
    private lateinit var wifiHostInput: EditText
    private lateinit var wifiPortInput: EditText
    private lateinit var wifiPathInput: EditText
    private lateinit var wifiProtocolSpinner: Spinner
    private lateinit var wifiTestButton: Button
    private lateinit var wifiTestResult: TextView
    private lateinit var autoPrintCheck: CheckBox
    private lateinit var statusView: TextView
    private lateinit var startButton: Button
    private lateinit var logView: TextView
    private lateinit var scrollView: ScrollView

    /**
     * The order is the contract: position 0, 1 and 2 map to the stored modes "system", "usb" and
     * "wifi" in both the initial selection and the selection listener, so reordering this list
     * changes which mode gets saved.
     */
    private val modes = listOf(
        "System print framework (any Android printer, incl. Bluetooth/network)",
        "USB OTG (raw PDF to a USB printer)",
        "Wi-Fi network printer (by IP — IPP or raw)"
    )
    /**
     * Position 1 means PROTOCOL_RAW and any other position means PROTOCOL_IPP, both in
     * setupWifiFields and in saveWifiSettings.
     */
    private val protocols = listOf(
        "IPP — standard network printing (port 631)",
        "Raw TCP / JetDirect (port 9100)"
    )

    /**
     * On a grant, stores the ids of the device named in the broadcast, which may replace the ids
     * pickUsbPrinter saved. On a denial or a missing device it only shows a toast and leaves the
     * stored ids as they were.
     */
    private val usbPermissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == UsbPrintHelper.ACTION_USB_PERMISSION) {
                val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                if (granted && device != null) {
                    Prefs.usbVendorId = device.vendorId
                    Prefs.usbProductId = device.productId
                    AgentLog.log("USB printer allowed: ${Prefs.deviceNameOf(device)}")
                    refreshStatus()
                } else {
                    Toast.makeText(this@MainActivity, "USB permission denied.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Prefs.init comes before the first Prefs read below.
        Prefs.init(this)

        serverInput = findViewById(R.id.serverInput)
        codeInput = findViewById(R.id.codeInput)
        pairButton = findViewById(R.id.pairButton)
        modeSpinner = findViewById(R.id.modeSpinner)
        usbPickButton = findViewById(R.id.usbPickButton)
        wifiGroup = findViewById(R.id.wifiGroup)
        wifiHostInput = findViewById(R.id.wifiHostInput)
        wifiPortInput = findViewById(R.id.wifiPortInput)
        wifiPathInput = findViewById(R.id.wifiPathInput)
        wifiProtocolSpinner = findViewById(R.id.wifiProtocolSpinner)
        wifiTestButton = findViewById(R.id.wifiTestButton)
        wifiTestResult = findViewById(R.id.wifiTestResult)
        autoPrintCheck = findViewById(R.id.autoPrintCheck)
        statusView = findViewById(R.id.statusView)
        startButton = findViewById(R.id.startButton)
        logView = findViewById(R.id.logView)
        scrollView = findViewById(R.id.scrollView)

        serverInput.setText(Prefs.serverUrl)
        autoPrintCheck.isChecked = Prefs.autoPrint

        modeSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, modes)
        val currentMode = Prefs.printMode
        // Any stored value other than "usb" or "wifi" selects position 0, the system print
        // framework.
        modeSpinner.setSelection(if (currentMode == "usb") 1 else if (currentMode == "wifi") 2 else 0)
        modeSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                Prefs.printMode = when (position) {
                    1 -> "usb"
                    2 -> "wifi"
                    else -> "system"
                }
                // Only the controls for the active mode stay visible. USB shows the pick button,
                // Wi-Fi shows the whole wifiGroup, and system mode hides both.
                usbPickButton.visibility = if (Prefs.printMode == "usb") View.VISIBLE else View.GONE
                wifiGroup.visibility = if (Prefs.printMode == "wifi") View.VISIBLE else View.GONE
                refreshStatus()
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        // Sets the initial visibility directly, so the screen is correct before any selection
        // callback runs.
        usbPickButton.visibility = if (Prefs.printMode == "usb") View.VISIBLE else View.GONE
        wifiGroup.visibility = if (Prefs.printMode == "wifi") View.VISIBLE else View.GONE

        setupWifiFields()

        pairButton.setOnClickListener { pair() }
        usbPickButton.setOnClickListener { pickUsbPrinter() }
        startButton.setOnClickListener { toggleAgent() }
        // The checkbox writes to Prefs on every change, with no save step needed.
        autoPrintCheck.setOnCheckedChangeListener { _, checked -> Prefs.autoPrint = checked }

        // Mirror the agent log into the screen (newest at the bottom).
        logView.text = AgentLog.all().joinToString("\n")
        // Ignores the single new entry and rebuilds the whole text from AgentLog.all(). Going
        // through runOnUiThread lets a log call from any thread update the view. The post defers
        // fullScroll until the new text is laid out, so it reaches the real bottom.
        AgentLog.listener = { _ ->
            runOnUiThread {
                logView.text = AgentLog.all().joinToString("\n")
                scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }
            }
        }

        registerReceiver(
            usbPermissionReceiver,
            IntentFilter(UsbPrintHelper.ACTION_USB_PERMISSION),
            receiverFlags()
        )
        refreshStatus()
        maybeRequestNotificationPermission()
    }

    override fun onDestroy() {
        // Clears the listener so later log entries no longer touch this activity's views. It also
        // undoes the registration made in onCreate.
        AgentLog.listener = null
        unregisterReceiver(usbPermissionReceiver)
        super.onDestroy()
    }

    /**
     * Android 13 introduced the exported and not-exported flags for runtime-registered receivers;
     * older releases get 0.
     */
    @Suppress("InlinedApi")
    private fun receiverFlags(): Int =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            Context.RECEIVER_EXPORTED else 0

    /**
     * Saving here keeps host, port and path edits even when the user never taps Test or Start.
     */
    override fun onPause() {
        // Persist Wi-Fi settings whenever the user leaves the screen.
        saveWifiSettings()
        super.onPause()
    }

    private fun setupWifiFields() {
        wifiHostInput.setText(Prefs.wifiHost)
        wifiPortInput.setText(Prefs.wifiPort.toString())
        wifiPathInput.setText(Prefs.wifiPath)

        wifiProtocolSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, protocols)
        // Restores the spinner from the stored protocol. Any value other than PROTOCOL_RAW shows
        // IPP.
        wifiProtocolSpinner.setSelection(if (Prefs.wifiProtocol == WifiPrintHelper.PROTOCOL_RAW) 1 else 0)
        wifiProtocolSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                val proto = if (position == 1) WifiPrintHelper.PROTOCOL_RAW else WifiPrintHelper.PROTOCOL_IPP
                Prefs.wifiProtocol = proto
                // If the port still holds the other protocol's default, swap it automatically.
                val typed = wifiPortInput.text.toString().toIntOrNull()
                val newDefault = WifiPrintHelper.defaultPort(proto)
                val oldDefault = WifiPrintHelper.defaultPort(if (proto == WifiPrintHelper.PROTOCOL_RAW) WifiPrintHelper.PROTOCOL_IPP else WifiPrintHelper.PROTOCOL_RAW)
                // Rewrites the port only when the field is empty, not a number, or holds one of
                // the two defaults. If IPP's default is 631 and raw's is 9100, switching to IPP
                // with 9100 typed gives 631, while a custom 8080 is kept.
                if (typed == null || typed == newDefault || typed == oldDefault) {
                    wifiPortInput.setText(newDefault.toString())
                }
                refreshStatus()
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        wifiTestButton.setOnClickListener { testWifiPrinter() }
    }

    /** Save the Wi-Fi fields into Prefs (called before a test / before start / on pause). */
    private fun saveWifiSettings() {
        // Reads the spinner position rather than Prefs, so the protocol shown on screen wins.
        val proto = if (wifiProtocolSpinner.selectedItemPosition == 1) WifiPrintHelper.PROTOCOL_RAW else WifiPrintHelper.PROTOCOL_IPP
        Prefs.wifiProtocol = proto
        Prefs.wifiHost = wifiHostInput.text.toString()
        // An empty or non-numeric port falls back to the default port of the selected protocol.
        Prefs.wifiPort = wifiPortInput.text.toString().toIntOrNull() ?: WifiPrintHelper.defaultPort(proto)
        Prefs.wifiPath = wifiPathInput.text.toString()
    }

    private fun testWifiPrinter() {
        // Saving first makes the test use exactly what is on screen. The empty-host check then
        // runs on the saved, untrimmed text.
        saveWifiSettings()
        val host = Prefs.wifiHost
        if (host.isEmpty()) {
            Toast.makeText(this, "Enter the printer's IP address first.", Toast.LENGTH_LONG).show()
            return
        }
        val port = Prefs.wifiPort
        val protocol = Prefs.wifiProtocol
        val path = Prefs.wifiPath
        // Disabling the button keeps tests from overlapping. The finally block re-enables it after
        // success and after an exception alike.
        wifiTestButton.isEnabled = false
        wifiTestResult.text = "Testing ${host}:$port"
        Thread {
            try {
                val msg = WifiPrintHelper.testConnection(host, port, protocol, path)
                runOnUiThread {
                    wifiTestResult.text = msg
                    AgentLog.log(msg)
                }
            } catch (e: Exception) {
                // A thrown exception becomes a "FAILED" message. A returned message is shown and
                // logged unchanged.
                val msg = "FAILED — ${e.message}"
                runOnUiThread {
                    wifiTestResult.text = msg
                    AgentLog.log("Wi-Fi printer test: $msg")
                }
            } finally {
                runOnUiThread { wifiTestButton.isEnabled = true }
            }
        }.start()
    }

    private fun pair() {
        val server = serverInput.text.toString().trim()
        val code = codeInput.text.toString().trim()
        if (!server.startsWith("http")) {
            Toast.makeText(this, "Enter the full server address, e.g. https://print.example.com", Toast.LENGTH_LONG).show()
            return
        }
        if (code.length != 6) {
            Toast.makeText(this, "Enter the 6-character pairing code from the shop dashboard.", Toast.LENGTH_LONG).show()
            return
        }
        // The server URL is saved before the network call, so it stays stored even if pairing
        // fails.
        Prefs.serverUrl = server
        pairButton.isEnabled = false
        statusView.text = "Pairing…"

        Thread {
            try {
                // The client is built with an empty key because no device key exists until pairing
                // succeeds.
                val result = ApiClient(server, "").pair(code)
                runOnUiThread {
                    // A device key is stored only when the result is ok and carries a non-null
                    // key. Otherwise the server's message is shown, or "Pairing failed." when
                    // there is none.
                    if (result.ok && result.deviceKey != null) {
                        Prefs.deviceKey = result.deviceKey
                        AgentLog.log("Paired — device key stored on this phone.")
                        codeInput.setText("")
                        Toast.makeText(this, "Paired successfully.", Toast.LENGTH_SHORT).show()
                        refreshStatus()
                    } else {
                        statusView.text = result.message ?: "Pairing failed."
                        Toast.makeText(this, result.message ?: "Pairing failed.", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // An exception from the pair call is reported as the server being unreachable,
                    // together with the exception message.
                    statusView.text = "Could not reach the server."
                    Toast.makeText(this, "Could not reach the server: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                runOnUiThread { pairButton.isEnabled = true }
            }
        }.start()
    }

    private fun pickUsbPrinter() {
        val printers = UsbPrintHelper.findPrinters(this)
        if (printers.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("No USB printer found")
                .setMessage("Connect a printer via OTG cable, then try again. If your phone asks, allow access to the USB device.")
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        val labels = printers.map { Prefs.deviceNameOf(it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Choose USB printer")
            .setItems(labels) { _, which ->
                val device = printers[which]
                // The ids are saved as soon as the user picks, before the permission answer
                // arrives, so the status line names this printer even if permission is later
                // denied.
                Prefs.usbVendorId = device.vendorId
                Prefs.usbProductId = device.productId
                UsbPrintHelper.requestPermission(this, device)
                refreshStatus()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun toggleAgent() {
        // Both starting and stopping require pairing.
        if (!Prefs.isPaired()) {
            Toast.makeText(this, "Pair the agent first.", Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(this, AgentService::class.java)
        // AgentService.isRunning decides the direction of the toggle, and the button label is set
        // right away.
        if (AgentService.isRunning) {
            stopService(intent)
            startButton.text = "Start agent"
            AgentLog.log("Stopping…")
        } else {
            // Validate Wi-Fi printer settings so the user gets a clear error here.
            saveWifiSettings()
            if (Prefs.printMode == "wifi" && Prefs.wifiHost.isEmpty()) {
                Toast.makeText(this, "Enter the printer's IP address for Wi-Fi printing.", Toast.LENGTH_LONG).show()
                return
            }
            // On Android 13+, warn when notifications are not allowed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                // A missing notification permission only triggers a warning; the agent still
                // starts.
                Toast.makeText(this, "Allow notifications so Android keeps the agent alive.", Toast.LENGTH_LONG).show()
            }
            // Re-saves the trimmed server field, so any edit made after pairing is what the
            // service receives.
            Prefs.serverUrl = serverInput.text.toString().trim()
            startForegroundService(intent)
            startButton.text = "Stop agent"
        }
        refreshStatus()
    }

    /**
     * Status priority is running, then paired, then not paired. The mode text appears only in the
     * first two states.
     */
    private fun refreshStatus() {
        val paired = Prefs.isPaired()
        val modeText = when (Prefs.printMode) {
            "usb" -> "USB: ${Prefs.selectedUsbPrinterName(this) ?: "(pick a printer)"}"
            "wifi" -> if (Prefs.wifiHost.isEmpty()) "Wi-Fi: (no printer IP set)"
            else WifiPrintHelper.label(Prefs.wifiHost, Prefs.wifiPort, Prefs.wifiProtocol)
            else -> "System print framework"
        }
        statusView.text = when {
            AgentService.isRunning -> "Running · $modeText"
            paired -> "Paired · $modeText · tap Start agent"
            else -> "Not paired yet — register an Android device in the shop dashboard and enter its code."
        }
    }

    private fun maybeRequestNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // Asks only on Android 13 and later, and only when POST_NOTIFICATIONS is not yet
            // granted, using request code 100.
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 100)
        }
    }
}
