/*
 * Sends a list of goods from a web page to a scale over UDP and reports the outcome back to the
 * page. sendPlu, called from JavaScript, parses the items on a background thread and hands them to
 * send. send packs the items four to a packet with encodeRecord, which uses toCp1251 and toBcd16,
 * and retries each packet until some reply arrives. The Result is turned into JSON, and deliver
 * passes it to the page on the UI thread. PLU numbers are assigned in order from startPlu and
 * advance only for batches that got a reply.
 */
package com.quavonia.kiosk

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge for sending goods to a network scale over UDP.
 *
 * Items are sent in batches of four 64-byte records; each packet ends with a
 * 16-bit LE checksum (sum of payload bytes mod 65536). Port 5001 is used when
 * no port is given.
 *
 * The web app passes a JSON list of items, we send them and report back a
 * JSON object through `window.__kgScaleResult`:
 *   {
 *     ok: true,
 *     succeeded: [{ goodId, plu }],
 *     failed:    [{ goodId }],
 *     stoppedEarly: false
 *   }
 * or on hard-fail:
 *   { ok: false, error: "..." }
 */
class ScaleBridge(
    private val activity: Activity,
    private val webView: WebView,
) {

    /**
     * With a single thread, calls to sendPlu queue up and run one after another in the order they
     * were made.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Returns to JavaScript at once, and the result comes later through deliver under the same
     * requestId. Malformed JSON, a missing goodId or any exception from send produces ok false
     * instead of a partial result.
     */
    @JavascriptInterface
    fun sendPlu(requestId: String, ip: String, port: Int, startPlu: Int, itemsJson: String) {
        io.execute {
            val resp = JSONObject()
            try {
                val arr = JSONArray(itemsJson)
                val items = ArrayList<Item>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    items.add(
                        Item(
                            goodId = o.getLong("goodId"),
                            name = o.optString("name", ""),
                            price = o.optDouble("price", 0.0),
                        )
                    )
                }
                // A port of zero or below falls back to 5001.
                val effPort = if (port > 0) port else 5001
                val result = send(ip, effPort, items, startPlu)
                resp.put("ok", true)
                val succ = JSONArray()
                for (s in result.succeeded) {
                    // first is the goodId and second is the PLU number the item was sent under.
                    succ.put(JSONObject().put("goodId", s.first).put("plu", s.second))
                }
                resp.put("succeeded", succ)
                val fail = JSONArray()
                for (g in result.failed) fail.put(JSONObject().put("goodId", g))
                resp.put("failed", fail)
                resp.put("stoppedEarly", result.stoppedEarly)
            } catch (e: Exception) {
                resp.put("ok", false)
                resp.put("error", e.message ?: e.toString())
            }
            // Runs on both the success path and the error path, so each request gets exactly one
            // callback.
            deliver(requestId, resp.toString())
        }
    }

    private fun deliver(requestId: String, json: String) {
        activity.runOnUiThread {
            // quote turns both values into JavaScript string literals, so the page receives the
            // result as text to parse. The && guard skips the call when the page has not defined
            // the callback.
            webView.evaluateJavascript(
                "window.__kgScaleResult && window.__kgScaleResult(" +
                    JSONObject.quote(requestId) + ", " + JSONObject.quote(json) + ")",
                null
            )
        }
    }

    // ---------- UDP send ----------

    private class Item(val goodId: Long, val name: String, val price: Double)
    private class Result {
        val succeeded = ArrayList<Pair<Long, Int>>()
        val failed = ArrayList<Long>()
        var stoppedEarly = false
    }

    /**
     * Writes one byte per character, so the output is as long as the input. For example, 'А'
     * (0x0410) maps to 0xC0, 'я' (0x044F) maps to 0xFF, and a character such as 'є' becomes '?'.
     */
    private fun toCp1251(s: String): ByteArray {
        // Hand-rolled CP1251 mapping for ASCII and Cyrillic; other chars -> '?'
        val out = ByteArray(s.length)
        for (i in s.indices) {
            val ch = s[i]
            val code = ch.code
            out[i] = when {
                code < 0x80 -> code.toByte()
                ch == 'Ё' -> 0xA8.toByte()
                ch == 'ё' -> 0xB8.toByte()
                code in 0x0410..0x044F -> {
                    // А-я block in CP1251 starts at 0xC0 mapping to А
                    (0xC0 + (code - 0x0410)).toByte()
                }
                else -> '?'.code.toByte()
            }
        }
        return out
    }

    /** 4-digit BCD (0..9999) into 2 bytes big-endian. */
    private fun toBcd16(n: Int): ByteArray {
        // Values outside the range are clamped, so 12345 is sent as 9999 and -5 as 0. For example,
        // 1234 becomes the bytes 0x12 and 0x34.
        val v = n.coerceIn(0, 9999)
        val d1 = (v / 1000) % 10
        val d2 = (v / 100) % 10
        val d3 = (v / 10) % 10
        val d4 = v % 10
        val b0 = ((d1 shl 4) or d2).toByte()
        val b1 = ((d3 shl 4) or d4).toByte()
        return byteArrayOf(b0, b1)
    }

    /** Build one 64-byte PLU record. */
    private fun encodeRecord(id: Int, name: String, price: Double): ByteArray {
        // Only bytes 0..35 are filled with spaces. Bytes 36, 39, 40, 43, 46 and 48..61 stay zero.
        val rec = ByteArray(64)
        // [0..35] default to ASCII space (0x20)
        for (i in 0 until 36) rec[i] = 0x20
        // [0..29] = name (CP1251, padded)
        val nb = toCp1251(name)
        // Names longer than 30 characters are cut off, and shorter names keep the trailing spaces.
        System.arraycopy(nb, 0, rec, 0, min(30, nb.size))
        // [30] separator
        rec[30] = 0xFF.toByte()
        // [31..35] spaces (already 0x20)
        // [37..38] 4-digit BCD id
        val idBcd = toBcd16(id)
        rec[37] = idBcd[0]
        rec[38] = idBcd[1]
        // [41], [42] fixed flags
        rec[41] = 0x28
        rec[42] = 0x07
        // [44..45] price BCD (4 digits)
        val priceInt = Math.round(price).toInt().coerceIn(0, 9999)
        // The price is first rounded to whole units. For example, 123.45 becomes 123, giving pH 1
        // and pL 23 and the bytes 0x01 and 0x23.
        val pH = priceInt / 100
        val pL = priceInt % 100
        rec[44] = (((pH / 10) shl 4) or (pH % 10)).toByte()
        rec[45] = (((pL / 10) shl 4) or (pL % 10)).toByte()
        // [47] fixed flag
        rec[47] = 0x04
        // [48..61]: zeros
        // [62..63]: id again
        rec[62] = idBcd[0]
        rec[63] = idBcd[1]
        return rec
    }

    private fun send(ip: String, port: Int, items: List<Item>, startPlu: Int): Result {
        if (ip.isBlank()) throw Exception("Не указан IP весов")
        val r = Result()
        // A startPlu below 1 is raised to 1.
        var nextPlu = max(1, startPlu)
        val addr = InetAddress.getByName(ip.trim())
        val sock = DatagramSocket()
        try {
            // Each receive waits at most 2.5 seconds before a timeout counts as one failed
            // attempt.
            sock.soTimeout = 2500
            var consecutiveFailures = 0
            var batchIdx = 0
            var i = 0
            while (i < items.size) {
                // The last batch can be shorter than four. For example, 10 items make batches of
                // 4, 4 and 2.
                val batch = items.subList(i, min(i + 4, items.size))
                val baos = ByteArrayOutputStream()
                if (batchIdx == 0) {
                    // Header (3 bytes)
                    baos.write(byteArrayOf(0x0B, 0x00, 0x00))
                } else {
                    // batchIdx counts failed batches too, and only its low byte is sent, so it
                    // wraps after 255.
                    baos.write(byteArrayOf(0x01, (batchIdx and 0xFF).toByte(), 0x00))
                }
                // Four record slots; pad with zeros if batch is short
                for (slot in 0 until 4) {
                    if (slot < batch.size) {
                        val item = batch[slot]
                        // nextPlu does not advance after a failed batch, so the next batch reuses
                        // the same PLU numbers.
                        val recId = nextPlu + slot
                        baos.write(encodeRecord(recId, item.name, item.price))
                    } else {
                        baos.write(ByteArray(64))
                    }
                }
                val payload = baos.toByteArray()
                // Checksum: 16-bit LE sum of payload bytes
                var sum = 0
                // The mask keeps sum within 0..65535. The finished packet is 3 + 4×64 + 2 = 261
                // bytes.
                for (b in payload) sum = (sum + (b.toInt() and 0xFF)) and 0xFFFF
                val cs = byteArrayOf((sum and 0xFF).toByte(), ((sum shr 8) and 0xFF).toByte())
                val packet = payload + cs

                var ok = false
                var attempt = 0
                // Sends the packet up to four times. Any datagram received, whatever its content
                // or sender, counts as an acknowledgement. Errors other than timeouts leave send
                // and become ok false.
                while (attempt <= 3 && !ok) {
                    val dp = DatagramPacket(packet, packet.size, addr, port)
                    sock.send(dp)
                    try {
                        val rb = ByteArray(256)
                        val rp = DatagramPacket(rb, rb.size)
                        sock.receive(rp)
                        ok = true
                    } catch (e: SocketTimeoutException) {
                        attempt++
                    }
                }
                if (ok) {
                    for (j in batch.indices) {
                        r.succeeded.add(Pair(batch[j].goodId, nextPlu))
                        nextPlu++
                    }
                    consecutiveFailures = 0
                } else {
                    for (item in batch) r.failed.add(item.goodId)
                    // After six failed batches in a row the loop stops. Items after that point
                    // appear in neither list.
                    consecutiveFailures++
                    if (consecutiveFailures >= 6) {
                        r.stoppedEarly = true
                        break
                    }
                }
                batchIdx += 1
                i += 4
                // Adds a short pause between packets.
                Thread.sleep(20)
            }
            return r
        } finally {
            // The socket is closed on a normal return, after the early break, and when an
            // exception is thrown.
            sock.close()
        }
    }
}
