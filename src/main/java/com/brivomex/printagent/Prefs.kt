package com.brivomex.printagent

import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice

/** The agent's settings, kept in SharedPreferences; [init] must run before any other member. */
object Prefs {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("agent", Context.MODE_PRIVATE)
    }

    var serverUrl: String
        get() = prefs.getString("server_url", "") ?: ""
        set(value) = prefs.edit().putString("server_url", value).apply()

    var deviceKey: String
        get() = prefs.getString("device_key", "") ?: ""
        set(value) = prefs.edit().putString("device_key", value).apply()

    /** Paired once the server's device key is stored. */
    fun isPaired(): Boolean = deviceKey.isNotEmpty()

    /** "system", "usb" or "wifi". */
    var printMode: String
        get() = prefs.getString("print_mode", "system") ?: "system"
        set(value) = prefs.edit().putString("print_mode", value).apply()

    var autoPrint: Boolean
        get() = prefs.getBoolean("auto_print", true)
        set(value) = prefs.edit().putBoolean("auto_print", value).apply()

    var wifiHost: String
        get() = prefs.getString("wifi_host", "") ?: ""
        set(value) = prefs.edit().putString("wifi_host", value).apply()

    var wifiPort: Int
        get() = prefs.getInt("wifi_port", WifiPrintHelper.DEFAULT_IPP_PORT)
        set(value) = prefs.edit().putInt("wifi_port", value).apply()

    var wifiPath: String
        get() = prefs.getString("wifi_path", WifiPrintHelper.DEFAULT_PATH) ?: WifiPrintHelper.DEFAULT_PATH
        set(value) = prefs.edit().putString("wifi_path", value).apply()

    /** WifiPrintHelper.PROTOCOL_IPP or PROTOCOL_RAW. */
    var wifiProtocol: String
        get() = prefs.getString("wifi_protocol", WifiPrintHelper.PROTOCOL_IPP) ?: WifiPrintHelper.PROTOCOL_IPP
        set(value) = prefs.edit().putString("wifi_protocol", value).apply()

    /** The chosen USB printer's ids; -1 while none is chosen. */
    var usbVendorId: Int
        get() = prefs.getInt("usb_vendor_id", -1)
        set(value) = prefs.edit().putInt("usb_vendor_id", value).apply()

    var usbProductId: Int
        get() = prefs.getInt("usb_product_id", -1)
        set(value) = prefs.edit().putInt("usb_product_id", value).apply()

    /** The chosen USB printer's name while it is plugged in, else null. */
    fun selectedUsbPrinterName(context: Context): String? =
        UsbPrintHelper.findSelectedPrinter(context)?.let { deviceNameOf(it) }

    fun deviceNameOf(device: UsbDevice): String {
        val name = listOfNotNull(device.manufacturerName, device.productName).joinToString(" ").trim()
        return name.ifEmpty { String.format("USB device %04x:%04x", device.vendorId, device.productId) }
    }
}
