/*
 * Writes frames through FrameWriter into one okio Buffer and reads them back: header bits and a
 * 16-bit length, client masking, permessage-deflate with a shared or a fresh context, control
 * frames and close codes. readFrame parses one frame, widening the length for the 126 and 127
 * markers and unmasking with the 4-byte key when the mask bit is set. inflate undoes raw deflate
 * after appending the 00 00 FF FF tail that RFC 7692 senders strip. Random(7) makes mask keys
 * repeatable, and minimumDeflateSize = 0 lets even short messages be compressed.
 */
package websocket

import java.util.Random
import java.util.zip.Inflater
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FrameWriterTest {
    private val sink = Buffer()

    private fun writer(client: Boolean, compress: Boolean = false, noContextTakeover: Boolean = false) =
        FrameWriter(client, sink, Random(7), compress, noContextTakeover, minimumDeflateSize = 0)

    /** Reads one frame: first byte, then the payload, unmasked. */
    private fun readFrame(): Pair<Int, ByteArray> {
        val b0 = sink.readByte().toInt() and 0xFF
        val b1 = sink.readByte().toInt() and 0xFF
        val len = when (val l = b1 and 0x7F) {
            // readShort is signed, so the mask keeps lengths above 32767 positive.
            126 -> sink.readShort().toLong() and 0xFFFF
            127 -> sink.readLong()
            else -> l.toLong()
        }
        val key = if (b1 and 0x80 != 0) sink.readByteArray(4) else null
        val payload = sink.readByteArray(len)
        if (key != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor key[i % 4].toInt()).toByte()
        return b0 to payload
    }

    private fun inflate(data: ByteArray, inflater: Inflater = Inflater(true)): String {
        inflater.setInput(data + byteArrayOf(0, 0, -1, -1))
        val out = ByteArray(70_000)
        return String(out, 0, inflater.inflate(out))
    }

    @Test
    fun clientTextFrameIsMaskedAndUnmasksToTheText() {
        val text = "hello ".repeat(30) // 180 bytes: a 16-bit length
        writer(client = true).writeMessageFrame(1, text.encodeUtf8())
        val raw = sink.copy().readByteArray()
        assertEquals(0x81, raw[0].toInt() and 0xFF)
        // 0x80 is the mask bit a client must set, and 126 says a two-byte length follows, since
        // 180 is over 125.
        assertEquals(0x80 or 126, raw[1].toInt() and 0xFF)
        val (b0, payload) = readFrame()
        assertEquals(0x81, b0)
        assertEquals(text, String(payload))
    }

    @Test
    fun compressedFramesInflateBackWithTheSharedContext() {
        val w = writer(client = false, compress = true)
        w.writeMessageFrame(1, "abcabcabcabc".encodeUtf8())
        w.writeMessageFrame(1, "abcabcabcabc".encodeUtf8())
        val (b0, first) = readFrame()
        assertEquals(0xC1, b0) // FIN + RSV1 + text
        // One Inflater serves both frames, so the second inflates against the window the first
        // left behind.
        val inflater = Inflater(true)
        assertEquals("abcabcabcabc", inflate(first, inflater))
        assertEquals("abcabcabcabc", inflate(readFrame().second, inflater))
        w.close()
    }

    @Test
    fun withoutContextTakeoverEachMessageInflatesAlone() {
        val w = writer(client = true, compress = true, noContextTakeover = true)
        w.writeMessageFrame(2, "data data data".encodeUtf8())
        w.writeMessageFrame(2, "data data data".encodeUtf8())
        // Each frame gets a fresh Inflater from the default argument, which works only if each
        // message was compressed alone.
        assertEquals("data data data", inflate(readFrame().second))
        assertEquals("data data data", inflate(readFrame().second))
    }

    @Test
    fun controlFramesCarryTheirPayloads() {
        val w = writer(client = true)
        w.writePing("ping".encodeUtf8())
        w.writePong("pong".encodeUtf8())
        w.writeClose(1000, "bye".encodeUtf8())
        assertEquals(0x89 to "ping", readFrame().let { it.first to String(it.second) })
        assertEquals(0x8A to "pong", readFrame().let { it.first to String(it.second) })
        val (b0, close) = readFrame()
        assertEquals(0x88, b0)
        // The close payload is code 1000 as two big-endian bytes, then the reason.
        assertArrayEquals(byteArrayOf(0x03, 0xE8.toByte()) + "bye".toByteArray(), close)
    }

    @Test
    fun closeCodesOutsideTheRfcAreRefused() {
        // Refused: codes outside 1000 to 4999, the reserved 1004, 1005, 1006 and 1015, and 2999.
        // The accepted list checks the edges of what is allowed.
        for (code in listOf(999, 1004, 1005, 1006, 1015, 2999, 5000)) {
            assertThrows(IllegalArgumentException::class.java) { writer(client = false).writeClose(code, null) }
        }
        for (code in listOf(1000, 1003, 1007, 1014, 3000, 4999)) writer(client = false).writeClose(code, null)
    }
}
