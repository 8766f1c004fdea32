package com.brivomex.printagent

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private val status get() = view<TextView>(R.id.statusView).text.toString()

    @Test
    fun opensWithModesAndDefaults() {
        assertEquals(3, view<Spinner>(R.id.modeSpinner).adapter.count)
        assertEquals(View.GONE, view<View>(R.id.wifiGroup).visibility)
        assertEquals("631", view<EditText>(R.id.wifiPortInput).text.toString())
        assertTrue(status.startsWith("Not paired yet"))
    }

    @Test
    fun pairingRefusesBadAddressAndCodeBeforeCallingTheServer() {
        view<EditText>(R.id.serverInput).setText("print.example.com")
        view<EditText>(R.id.codeInput).setText("ABC123")
        view<Button>(R.id.pairButton).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Enter the full server address"))
        view<EditText>(R.id.serverInput).setText("http://127.0.0.1:1")
        view<EditText>(R.id.codeInput).setText("ABC12")
        view<Button>(R.id.pairButton).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Enter the 6-character pairing code"))
        assertEquals("", Prefs.deviceKey)
    }

    @Test
    fun modeAndProtocolChoicesLandInPrefsAndStatus() {
        Prefs.deviceKey = "key"
        view<Spinner>(R.id.modeSpinner).setSelection(2); idle()
        assertEquals("wifi", Prefs.printMode)
        assertEquals(View.VISIBLE, view<View>(R.id.wifiGroup).visibility)
        view<EditText>(R.id.wifiHostInput).setText("127.0.0.1")
        view<Spinner>(R.id.wifiProtocolSpinner).setSelection(1); idle()
        assertEquals("raw", Prefs.wifiProtocol)
        assertEquals("9100", view<EditText>(R.id.wifiPortInput).text.toString())
        view<Spinner>(R.id.wifiProtocolSpinner).setSelection(0); idle()
        assertEquals(WifiPrintHelper.PROTOCOL_IPP, Prefs.wifiProtocol)
        assertEquals("631", view<EditText>(R.id.wifiPortInput).text.toString())
        controller.pause().resume()
        view<Spinner>(R.id.modeSpinner).setSelection(1); idle()
        view<Spinner>(R.id.modeSpinner).setSelection(2); idle()
        assertEquals("Paired · Wi-Fi printer 127.0.0.1:631 (IPP) · tap Start agent", status)
    }

    @Test
    fun startNeedsPairingAndUsbPickWithoutPrinterSaysSoWithOk() {
        view<Button>(R.id.startButton).performClick()
        assertEquals("Pair the agent first.", ShadowToast.getTextOfLatestToast())
        view<Spinner>(R.id.modeSpinner).setSelection(1); idle()
        view<Button>(R.id.usbPickButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("No USB printer found", shadowOf(dialog).title)
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
    }
}
