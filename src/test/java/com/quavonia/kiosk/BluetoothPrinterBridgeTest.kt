/*
 * Tests the object the activity's WebView exposes to the page as AndroidPrinter by calling its
 * methods directly, as page script would. Each method reports to a callback whose name it is
 * given, and the tests read that answer from the JavaScript the WebView evaluates. Bluetooth runs
 * on Robolectric's shadows: connected() grants BLUETOOTH_CONNECT, connects and returns the
 * bridge's socket, whose output sink then yields the exact bytes written. JUnit builds a new
 * instance for every test, so each test starts with a fresh activity, unconnected and without the
 * permission.
 */
package com.quavonia.kiosk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.util.Base64
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterBridgeTest {
    /**
     * Launching with an address already saved skips the first-run dialog, so the WebView and its
     * bridges exist at once.
     */
    private val activity = launch("https://shop.test/")
    private val web = activity.web()
    private val printer = shadowOf(web).getJavascriptInterface("AndroidPrinter") as BluetoothPrinterBridge
    private val address = "00:11:22:33:44:55"

    private fun grant() = shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

    private fun connected(): BluetoothSocket {
        grant()
        printer.connect(address, "onConnect")
        assertTrue(web.awaitJs("onConnect").contains("""{"ok":true}"""))
        // Reads the private field named socket by reflection, so renaming that field breaks these
        // tests even when behaviour is unchanged.
        return ReflectionHelpers.getField(printer, "socket")
    }

    /**
     * readNBytes blocks until size bytes arrive or the sink ends, so callers ask for exactly the
     * length they expect; asking for more than was written hangs the test.
     */
    private fun sent(socket: BluetoothSocket, size: Int) = shadowOf(socket).outputStreamSink.readNBytes(size)

    @Test
    fun requestPermissionAnswersThePage() {
        printer.requestPermission("onAsk")
        // The bridge asks Android, and after a refusal a second call asks again rather than
        // repeating the old answer.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        activity.answerPermission(false)
        assertTrue(web.awaitJs("onAsk").contains("""{"ok":false}"""))
        printer.requestPermission("onAskAgain")
        activity.answerPermission(true)
        assertTrue(web.awaitJs("onAskAgain").contains("""{"ok":true}"""))
    }

    @Test
    fun listPairedDevicesNeedsThePermission() {
        val named = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01")
        shadowOf(named).setName("Label printer")
        val unnamed = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02")
        // linkedSetOf keeps insertion order, which the index checks below rely on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(linkedSetOf(named, unnamed))
        // Without BLUETOOTH_CONNECT the list comes back as an empty JSON array, not as an error.
        assertEquals("[]", printer.listPairedDevices())

        grant()
        val list = JSONArray(printer.listPairedDevices())
        assertEquals("""{"name":"Label printer","address":"AA:BB:CC:DD:EE:01"}""", list[0].toString())
        // A device with no name is listed under its address.
        assertEquals("""{"name":"AA:BB:CC:DD:EE:02","address":"AA:BB:CC:DD:EE:02"}""", list[1].toString())
    }

    @Test
    fun connectAndDisconnect() {
        // No permission has been granted yet, so connecting fails; only "ok":false is matched
        // because more fields may follow it.
        printer.connect(address, "onRefused")
        assertTrue(web.awaitJs("onRefused").contains(""""ok":false"""))
        assertFalse(printer.isConnected())

        connected()
        assertTrue(printer.isConnected())
        assertEquals(address, printer.connectedDeviceAddress())
        printer.disconnect()
        // The test polls for up to five seconds rather than checking at once, so it does not
        // depend on disconnect having finished when the call returns.
        val end = System.currentTimeMillis() + 5000
        while (printer.isConnected() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertFalse(printer.isConnected())
        assertEquals("", printer.connectedDeviceAddress())
    }

    @Test
    fun printWritesTheTsplJob() {
        val socket = connected()
        // 0x0D and 0xFF check that bitmap bytes go out unchanged inside the text job, even a
        // carriage return.
        val bitmap = byteArrayOf(0x00, 0x7F, 0xFF.toByte(), 0x0D)
        // The 4 bitmap bytes, laid out 2 by 2, give BITMAP 0,0,2,2,0; the GAP, DENSITY and SPEED
        // lines pin what this call writes for its other arguments.
        printer.printBitmapEx(40.0, 30.0, 10, 2, -1.0, 20, 0, Base64.encodeToString(bitmap, Base64.NO_WRAP), "onPrint")
        val job = "SIZE 40.0 mm, 30.0 mm\r\nGAP 0 mm, 0 mm\r\nDENSITY 15\r\nSPEED 1\r\nCLS\r\nBITMAP 0,0,2,2,0,".toByteArray() +
            bitmap + "\r\nPRINT 1\r\n".toByteArray()
        assertArrayEquals(job, sent(socket, job.size))
        assertTrue(web.awaitJs("onPrint").contains("""{"ok":true}"""))

        printer.printBitmap(58.0, 40.0, 8, 1, "AA==", "onDefaults")
        val defaults = "SIZE 58.0 mm, 40.0 mm\r\nGAP 2.0 mm, 0 mm\r\nDENSITY 8\r\nSPEED 4\r\nCLS\r\nBITMAP 0,0,1,1,0,\u0000\r\nPRINT 1\r\n"
        assertEquals(defaults, String(sent(socket, defaults.length)))
    }

    @Test
    fun aBrokenLinkIsReconnectedOnceAndNoLinkFails() {
        val first = connected()
        // Closing the sink makes the bridge's next write on this socket fail.
        shadowOf(first).outputStreamSink.close()
        // Robolectric's device hands out one socket; a real device opens a new one on reconnect.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        printer.printBitmap(58.0, 40.0, 8, 1, "AA==", "onRetry")
        // The print still succeeds: the failed write leads to a new connection on a different
        // socket, and the job goes out there.
        assertTrue(web.awaitJs("onRetry").contains("""{"ok":true}"""))
        val second: BluetoothSocket = ReflectionHelpers.getField(printer, "socket")
        assertNotSame(first, second)
        assertTrue(String(sent(second, 24)).startsWith("SIZE 58.0 mm, 40.0 mm"))

        printer.disconnect()
        // After an explicit disconnect, printing does not reconnect: it fails with the
        // not-connected message and the link stays down.
        printer.printBitmap(58.0, 40.0, 8, 1, "AA==", "onOffline")
        val js = web.awaitJs("onOffline")
        assertTrue(js.contains(""""ok":false""") && js.contains("Принтер не подключён"))
        assertFalse(printer.isConnected())
    }
}
