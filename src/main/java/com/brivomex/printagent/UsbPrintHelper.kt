/*
 * Finds attached USB printer-class devices, asks the user for access to one, and sends a job file
 * to it in bulk transfers. printFileRaw needs permission already granted, which requestPermission
 * asks for, with the answer arriving as an ACTION_USB_PERMISSION broadcast. printFileRaw then
 * opens the device, claims its printer interface and streams the bytes. Once the interface is
 * claimed, it is released and the connection closed whether or not the transfer fails. Each call
 * fetches UsbManager afresh, and the object keeps no state of its own.
 */
package com.brivomex.printagent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.File
import java.io.IOException

/**
 * Raw printing over the USB printer class (0x07). The job file is streamed
 * verbatim to the device's bulk-OUT endpoint. No PrintManager, no driver,
 * no print dialog.
 */
object UsbPrintHelper {

    /**
     * A receiver registered for this same action string gets the user's answer to the permission
     * dialog.
     */
    const val ACTION_USB_PERMISSION = "com.brivomex.printagent.USB_PERMISSION"

    /**
     * A 40,000-byte file goes out in three transfers of 16384, 16384 and 7232 bytes.
     */
    private const val TRANSFER_CHUNK = 16 * 1024
    private const val TRANSFER_TIMEOUT_MS = 5000

    /** All attached USB-printer-class devices. */
    fun findPrinters(context: Context): List<UsbDevice> {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // A device counts if any one of its interfaces is printer class, so composite devices are
        // included.
        return usb.deviceList.values.filter { device ->
            (0 until device.interfaceCount).any { i ->
                device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER
            }
        }
    }

    /** The user-selected printer, if it is currently plugged in. */
    fun findSelectedPrinter(context: Context): UsbDevice? {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Matches on vendor and product id only, so with two identical printers attached the first
        // one listed wins; null when none matches.
        return usb.deviceList.values.firstOrNull {
            it.vendorId == Prefs.usbVendorId && it.productId == Prefs.usbProductId
        }
    }

    /** Ask the user for permission to use [device]; result arrives on [ACTION_USB_PERMISSION]. */
    fun requestPermission(context: Context, device: UsbDevice) {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // When access is already granted, no dialog is shown and no broadcast arrives.
        if (usb.hasPermission(device)) return
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        // FLAG_MUTABLE lets UsbManager add the device and granted extras to the intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        val pending = PendingIntent.getBroadcast(context, 0, intent, flags)
        usb.requestPermission(device, pending)
    }

    /**
     * Streams [file] to [device] byte-for-byte. Throws [IOException] with a readable
     * message on any failure.
     *
     * @return always -1 for USB (no spooler job id).
     */
    fun printFileRaw(context: Context, device: UsbDevice, file: File, mimeHint: String): Int {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        if (!usb.hasPermission(device)) {
            throw IOException("No USB permission for ${Prefs.deviceNameOf(device)} — tap 'Choose USB printer' and allow access.")
        }
        val iface = findPrinterInterface(device)
            ?: throw IOException("${Prefs.deviceNameOf(device)} exposes no printer interface (class 7).")
        val outEndpoint = findBulkOutEndpoint(iface)
            ?: throw IOException("${Prefs.deviceNameOf(device)} exposes no bulk-out endpoint.")

        val connection: UsbDeviceConnection = usb.openDevice(device)
            ?: throw IOException("Could not open ${Prefs.deviceNameOf(device)} — is it in use by another app?")
        // Passing true detaches any kernel driver bound to the interface; on failure the
        // connection is closed here because the finally block below is not yet in effect.
        if (!connection.claimInterface(iface, true)) {
            connection.close()
            throw IOException("Could not claim the printer interface — another app holds it.")
        }

        try {
            // The whole file is held in memory before the first transfer.
            val bytes = file.readBytes()
            var offset = 0
            while (offset < bytes.size) {
                val len = minOf(TRANSFER_CHUNK, bytes.size - offset)
                // Each slice is copied because this bulkTransfer overload always sends from index
                // 0 of the buffer.
                val chunk = bytes.copyOfRange(offset, offset + len)
                val sent = connection.bulkTransfer(outEndpoint, chunk, len, TRANSFER_TIMEOUT_MS)
                if (sent == -1) {
                    throw IOException("USB transfer failed at byte $offset of ${bytes.size} — the printer rejected the data.")
                }
                // Advances by the count actually sent, so after a short transfer of 10000 bytes
                // the next slice starts 10000 bytes further on.
                offset += sent
            }
            // Best-effort drain of any reply on the bulk-in endpoint.
            findBulkInEndpoint(iface)?.let { inEndpoint ->
                connection.bulkTransfer(inEndpoint, ByteArray(64), 64, 300)
            }
        } finally {
            // Releasing the interface before closing undoes the earlier claim.
            connection.releaseInterface(iface)
            connection.close()
        }
        return -1  // USB direct: no Android PrintJob, no spooler id.
    }

    /**
     * Uses the same class test as findPrinters, so any device that findPrinters returned passes
     * this lookup.
     */
    private fun findPrinterInterface(device: UsbDevice): UsbInterface? =
        (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }

    /**
     * Both endpoint lookups scan in index order and return null when no bulk endpoint has the
     * wanted direction.
     */
    private fun findBulkOutEndpoint(iface: UsbInterface): UsbEndpoint? =
        (0 until iface.endpointCount).map { iface.getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }

    private fun findBulkInEndpoint(iface: UsbInterface): UsbEndpoint? =
        (0 until iface.endpointCount).map { iface.getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_IN }
}
