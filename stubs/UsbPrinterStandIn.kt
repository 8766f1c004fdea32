/*
 * STAND-IN for a USB printer (a device), on Robolectric's ShadowUsbManager: a printer-class device
 * with a bulk OUT and a bulk IN endpoint, whose received bytes are appended to a file; and the
 * system's side of the USB permission request (Allow). Used by AppLauncher's `plug usb` and
 * `allow usb`, and by the tests.
 */
package stubs

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import com.brivomex.printagent.UsbPrintHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.File

object UsbPrinterStandIn {
    /** Where the plugged printer's received bytes go. */
    @Volatile var sink: File? = null

    fun plug(context: Context, out: File): UsbDevice {
        out.parentFile?.mkdirs()
        out.writeBytes(ByteArray(0))
        sink = out
        val bulkOut = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        val bulkIn = UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        val iface = UsbInterface(0, 0, "Printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        iface.setEndpoints(arrayOf<Parcelable>(bulkOut, bulkIn))
        val config = UsbConfiguration(1, "cfg", 0xC0, 1)
        config.setInterfaces(arrayOf<Parcelable>(iface))
        val serial = "SN0001"
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x04b8, 0x0005, 0, 0, 0, "Stand-in", "USB Printer", "1.00",
            arrayOf(config), serial, false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = serial })
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, false)
        return device
    }

    /** The person taps Allow: the grant is recorded and the app's permission broadcast sent, as Android does. */
    fun allow(context: Context, device: UsbDevice) {
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        // Android reports the user's choice through the PendingIntent the app gave to
        // requestPermission; this sends its own broadcast instead, so it arrives even when no
        // request was made.
        context.sendBroadcast(
            Intent(UsbPrintHelper.ACTION_USB_PERMISSION).setPackage(context.packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
        )
    }
}

/** The printer's end of a connection: bulk OUT bytes land in [UsbPrinterStandIn.sink]; bulk IN has nothing to say. */
@Implements(UsbDeviceConnection::class)
class UsbPrinterConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_IN) return 0
        // Unlike Android's bulkTransfer, which returns -1 on failure or timeout, this ignores
        // timeout and always reports every byte sent, even when sink is null and they go nowhere.
        UsbPrinterStandIn.sink?.appendBytes(buffer.copyOf(length))
        return length
    }
}
