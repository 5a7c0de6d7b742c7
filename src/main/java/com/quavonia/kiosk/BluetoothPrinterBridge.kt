/*
 * Sends TSPL label jobs as raw bytes to a Bluetooth Classic printer for script running in a
 * WebView. Script calls the annotated methods, while connecting, disconnecting and printing run
 * one at a time on a single background executor, so each job sees the connection the previous one
 * left. The socket, its stream and the connected address are shared state, written only on that
 * executor and volatile so the bridge thread can read them in isConnected and
 * connectedDeviceAddress. Results return asynchronously through callback, which invokes a named
 * global JS function with a JSON string. A print with no open stream and no remembered address
 * fails.
 */
package com.quavonia.kiosk

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.content.ContextCompat

import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.Executors

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * Прямая печать на принтеры через Bluetooth Classic (SPP) командами TSPL,
 * минуя системный диалог печати Android.
 *
 * Вызывается из JS (@JavascriptInterface), ответы приходят в глобальные
 * JS-функции JSON-строкой.
 */
class BluetoothPrinterBridge(
    private val activity: Activity,
    private val webView: WebView,
    private val requestBtPermission: ((Boolean) -> Unit) -> Unit
) {

    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var outputStream: OutputStream? = null
    @Volatile private var connectedAddress: String? = null
    /**
     * The single thread runs Bluetooth work in submission order, so connect, print and disconnect
     * never overlap.
     */
    private val io = Executors.newSingleThreadExecutor()

    /** На Android 12+ вызовам адаптера и сокета нужно разрешение BLUETOOTH_CONNECT. */
    private fun hasBtConnectPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            activity, Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** Вызывает глобальную JS-функцию `name`, передавая ей JSON-строку. */
    fun callback(name: String, json: JSONObject) {
        // Backslashes are doubled before quotes are escaped, so the JSON fits in a single-quoted
        // JS literal; in the other order the backslash added before each quote would be doubled
        // too. For example it's becomes it\'s.
        val payload = json.toString()
            .replace("\\", "\\\\")
            .replace("'", "\\'")
        // post moves evaluateJavascript to the WebView's thread, because callers here run on the
        // executor; the window[...] && guard skips the call when the page defines no such
        // function.
        webView.post {
            webView.evaluateJavascript("window['$name'] && window['$name']('$payload')", null)
        }
    }

    @JavascriptInterface
    fun requestPermission(callbackName: String) {
        activity.runOnUiThread {
            // requestBtPermission receives a continuation, and its boolean result is reported as
            // {"ok": granted}.
            requestBtPermission { granted ->
                callback(callbackName, JSONObject().put("ok", granted))
            }
        }
    }

    @JavascriptInterface
    fun listPairedDevices(): String {
        val arr = JSONArray()
        // Missing permission or a missing adapter yields "[]" rather than an error.
        if (!hasBtConnectPermission()) return arr.toString()
        val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return arr.toString()
        try {
            // Each bonded device becomes {name, address}, with the address used as the name when
            // the name is null.
            adapter.bondedDevices?.forEach { d: BluetoothDevice ->
                arr.put(JSONObject().put("name", d.name ?: d.address).put("address", d.address))
            }
        } catch (_: SecurityException) {
            // нет разрешения — возвращаем пустой список, не валим обработчик
        }
        return arr.toString()
    }

    @JavascriptInterface
    fun connect(address: String, callbackName: String) {
        io.execute {
            try {
                if (!hasBtConnectPermission()) {
                    callback(callbackName, JSONObject().put("ok", false).put("error", "Нет разрешения Bluetooth"))
                    return@execute
                }
                // The previous connection is closed first, so at most one socket is held.
                disconnectInternal()

                val adapter = BluetoothAdapter.getDefaultAdapter()
                    ?: throw IllegalStateException("Bluetooth недоступен на этом устройстве")
                val device = adapter.getRemoteDevice(address)
                val sock = device.createRfcommSocketToServiceRecord(SPP_UUID)
                // A socket that fails to connect is closed before rethrowing; the fields stay
                // cleared because they are assigned only after success.
                try { sock.connect() } catch (e: Exception) { try { sock.close() } catch (_: Exception) {}; throw e }
                socket = sock
                outputStream = sock.outputStream
                connectedAddress = address
                callback(callbackName, JSONObject().put("ok", true))
            } catch (e: Exception) {
                callback(callbackName, JSONObject().put("ok", false).put("error", e.message ?: "Ошибка подключения"))
            }
        }
    }

    @JavascriptInterface
    fun isConnected(): Boolean = outputStream != null

    @JavascriptInterface
    fun connectedDeviceAddress(): String = connectedAddress ?: ""

    @JavascriptInterface
    fun disconnect() {
        // Queued behind pending jobs, so a print already submitted finishes before the socket
        // closes.
        io.execute { disconnectInternal() }
    }

    /**
     * Close errors are swallowed so the fields are always cleared.
     */
    private fun disconnectInternal() {
        try { outputStream?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        outputStream = null
        socket = null
        connectedAddress = null
    }

    @JavascriptInterface
    fun printBitmap(widthMm: Double, heightMm: Double, widthPx: Int, heightPx: Int, base64Bitmap: String, callbackName: String) {
        // Defaults are a 2 mm gap, density 8 and speed 4.
        printBitmapEx(widthMm, heightMm, widthPx, heightPx, 2.0, 8, 4, base64Bitmap, callbackName)
    }

    @JavascriptInterface
    fun printBitmapEx(widthMm: Double, heightMm: Double, widthPx: Int, heightPx: Int, gapMm: Double, density: Int, speed: Int, base64Bitmap: String, callbackName: String) {
        io.execute {
            try {
                val bitmapBytes = Base64.decode(base64Bitmap, Base64.NO_WRAP)
                // Bitmap rows hold one bit per dot, rounded up to whole bytes, so widthPx 203
                // gives (203+7)/8 = 26 bytes.
                val bytesPerRow = (widthPx + 7) / 8

                val header = StringBuilder()
                header.append("SIZE $widthMm mm, $heightMm mm\r\n")
                // A gap of zero or less is sent as 0 mm.
                if (gapMm > 0) header.append("GAP $gapMm mm, 0 mm\r\n") else header.append("GAP 0 mm, 0 mm\r\n")
                // Density is clamped to 0..15 and speed to 1..10, so 20 becomes 15 and 0 becomes
                // 1.
                header.append("DENSITY ${density.coerceIn(0, 15)}\r\n")
                header.append("SPEED ${speed.coerceIn(1, 10)}\r\n")
                header.append("CLS\r\n")
                // The line ends in mode 0 and a comma, so raw bitmap bytes follow directly; they
                // are copied as decoded, while the printer reads bytesPerRow × heightPx of them.
                header.append("BITMAP 0,0,$bytesPerRow,$heightPx,0,")
                val headerBytes = header.toString().toByteArray(Charsets.US_ASCII)
                val footerBytes = "\r\nPRINT 1\r\n".toByteArray(Charsets.US_ASCII)
                // The whole job sits in one buffer, so the retry resends exactly the same bytes.
                val commandBuffer = ByteArray(headerBytes.size + bitmapBytes.size + footerBytes.size)
                System.arraycopy(headerBytes, 0, commandBuffer, 0, headerBytes.size)
                System.arraycopy(bitmapBytes, 0, commandBuffer, headerBytes.size, bitmapBytes.size)
                System.arraycopy(footerBytes, 0, commandBuffer, headerBytes.size + bitmapBytes.size, footerBytes.size)

                try {
                    val stream = outputStream ?: throw IOException("Принтер не подключён")
                    writeChunked(stream, commandBuffer)
                } catch (e: IOException) {
                    // соединение оборвалось — одна попытка переподключиться и отправить заново
                    val addr = connectedAddress ?: throw IllegalStateException("Принтер не подключён")
                    // The retry reconnects to the last address once; if that attempt or the resend
                    // fails, the outer catch handles it.
                    reconnectInternal(addr)
                    Thread.sleep(400)
                    val stream = outputStream ?: throw IOException("Принтер не подключён")
                    writeChunked(stream, commandBuffer)
                }
                callback(callbackName, JSONObject().put("ok", true))
            } catch (e: Exception) {
                // Any failure, including bad Base64 or a failed retry, closes the connection, so
                // isConnected reports false afterwards.
                disconnectInternal()
                callback(callbackName, JSONObject().put("ok", false).put("error", "Принтер не отвечает (${e.message ?: "ошибка"}). Включите принтер и нажмите печать ещё раз"))
            }
        }
    }

    companion object {
        const val DOTS_PER_MM = 8.0 // общее значение TSPL: 203 DPI
        private val SPP_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Same socket setup as connect, but with no permission check and no callback, and exceptions
     * reach the caller.
     */
    private fun reconnectInternal(address: String) {
        try { outputStream?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        outputStream = null
        socket = null
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IllegalStateException("Bluetooth недоступен на этом устройстве")
        val device = adapter.getRemoteDevice(address)
        val sock = device.createRfcommSocketToServiceRecord(SPP_UUID)
        try { sock.connect() } catch (e: Exception) { try { sock.close() } catch (_: Exception) {}; throw e }
        socket = sock
        outputStream = sock.outputStream
        connectedAddress = address
    }

    /**
     * Writes 512-byte slices and flushes once at the end, so a 1300-byte job goes out as 512, 512
     * and 276 bytes.
     */
    private fun writeChunked(out: OutputStream, data: ByteArray) {
        var offset = 0
        val chunk = 512
        while (offset < data.size) {
            val size = min(chunk, data.size - offset)
            out.write(data, offset, size)
            offset += size
        }
        out.flush()
    }
}
