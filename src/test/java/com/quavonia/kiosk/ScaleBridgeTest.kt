/*
 * Tests the object the WebView exposes as AndroidScale, which sends goods as PLU records over UDP.
 * Every test gets a ScaleStandIn bound to a free loopback port and run on its own thread, and
 * @After closes its socket, ending that thread's loop. The bridge reports each batch by evaluating
 * window.__kgScaleResult with the request id and a result, which send() waits for and parses. The
 * byte checks pin what is sent as ScaleStandIn reads it.
 */
package com.quavonia.kiosk

import java.net.DatagramSocket
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scale.ScaleStandIn

@RunWith(RobolectricTestRunner::class)
class ScaleBridgeTest {
    private val web = launch("https://shop.test/").web()
    private val bridge = shadowOf(web).getJavascriptInterface("AndroidScale") as ScaleBridge
    /**
     * Port 0 lets the system pick a free port, read back through port().
     */
    private val scale = ScaleStandIn(0).also { Thread(it).start() }

    @After
    fun stop() = scale.close()

    /** Sends the goods and returns the result the page's window.__kgScaleResult gets. */
    private fun send(requestId: String, ip: String, port: Int, items: String, seconds: Long = 5): JSONObject {
        // 7 is the PLU of the first good; later goods take the numbers after it in order.
        bridge.sendPlu(requestId, ip, port, 7, items)
        // Waits for the quoted request id, so an answer to another request does not match.
        val js = web.awaitJs("\"$requestId\"", seconds)
        // The call's two arguments are wrapped in brackets and read as one JSON array; the second
        // holds the result as JSON text.
        val args = JSONArray("[" + js.substringAfter("window.__kgScaleResult(").removeSuffix(")") + "]")
        assertEquals(requestId, args.getString(0))
        return JSONObject(args.getString(1))
    }

    @Test
    fun fiveGoodsGoInTwoPacketsOnPlusFromStart() {
        val longName = "Колбаса докторская высший сорт 1 кг"
        val items = JSONArray().put(JSONObject().put("goodId", 100).put("name", longName).put("price", 1234.4))
        for (id in 101..104) items.put(JSONObject().put("goodId", id).put("name", "Item $id").put("price", 5))
        val result = send("r1", "127.0.0.1", scale.port(), items.toString())

        assertEquals(true, result.getBoolean("ok"))
        val succeeded = result.getJSONArray("succeeded")
        for (i in 0 until 5) assertEquals("""{"goodId":${100 + i},"plu":${7 + i}}""", succeeded[i].toString())
        assertEquals(0, result.getJSONArray("failed").length())
        assertEquals(false, result.getBoolean("stoppedEarly"))

        // Five goods at four record slots per packet give two packets, four records then one.
        assertEquals(2, scale.packets.size)
        val (first, second) = scale.packets
        // The two packets differ in their 3 header bytes as pinned here.
        assertArrayEquals(byteArrayOf(0x0B, 0, 0), first.copyOf(3))
        assertArrayEquals(byteArrayOf(0x01, 0x01, 0), second.copyOf(3))
        assertEquals(listOf(7, 8, 9, 10, 11), scale.records.map { it.plu })
        assertEquals("Item 104", scale.records[4].name)

        // Expected first record: 64 bytes, the first 36 spaces and the rest zero, before the
        // fields below are set.
        val record = ByteArray(64) { if (it < 36) 0x20 else 0 }
        // windows-1251 takes one byte per letter, so the 35-letter name is cut to its first 30 and
        // loses its last five.
        longName.toByteArray(charset("windows-1251")).copyInto(record, 0, 0, 30)
        record[30] = 0xFF.toByte()
        // ScaleStandIn reads bytes 37 and 38 as the BCD PLU, 0x00 0x07 giving 7; the same two
        // bytes are expected again at 62.
        for (at in listOf(37, 62)) { record[at] = 0x00; record[at + 1] = 0x07 }
        // ScaleStandIn reads bytes 44 and 45 as the 4-digit BCD price, so 0x12 0x34 gives 1234 for
        // the 1234.4 sent.
        record[41] = 0x28; record[42] = 0x07; record[44] = 0x12; record[45] = 0x34; record[47] = 0x04
        assertArrayEquals(record, scale.records[0].bytes)
        // The checksum sums the first 259 bytes (3 header plus 4 times 64), kept to 16 bits and
        // stored low byte first at 259 and 260.
        val sum = second.copyOf(259).sumOf { it.toInt() and 0xFF } and 0xFFFF
        assertArrayEquals(byteArrayOf(sum.toByte(), (sum shr 8).toByte()), second.copyOfRange(259, 261))
    }

    @Test
    fun aBlankIpOrAGoodWithoutIdSendsNothing() {
        val blank = send("r2", " ", scale.port(), """[{"goodId":1,"name":"A","price":1}]""")
        // A blank IP fails before anything is sent, with this exact result.
        assertEquals("""{"ok":false,"error":"Не указан IP весов"}""", blank.toString())
        val noId = send("r3", "127.0.0.1", scale.port(), """[{"name":"A","price":1}]""")
        assertEquals(false, noId.getBoolean("ok"))
        // One good without goodId fails the whole batch, and the error names the field.
        assertTrue(noId.getString("error").contains("goodId"))
        // Gives the scale thread time to receive any stray packet before checking that none came.
        Thread.sleep(200)
        assertTrue(scale.packets.isEmpty())
    }

    @Test
    fun aSilentScaleLeavesTheBatchFailed() {
        // A bound socket that never reads or answers, so every send to it goes unanswered.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { silent ->
            val result = send("r4", "127.0.0.1", silent.localPort, """[{"goodId":5,"name":"A","price":1}]""", 20)
            // ok stays true: the unanswered good is failed, not the request.
            assertEquals(true, result.getBoolean("ok"))
            assertEquals(0, result.getJSONArray("succeeded").length())
            assertEquals("""[{"goodId":5}]""", result.getJSONArray("failed").toString())
        }
    }
}
