/*
 * Compresses each outgoing message in place with one raw Deflater (nowrap) that is kept across
 * messages. close must be called to free its native memory.
 */
package websocket

import java.io.Closeable
import java.util.zip.Deflater
import okio.Buffer
import okio.ByteString.Companion.decodeHex

/** Per-message compression of RFC 7692 (permessage-deflate) for [FrameWriter]. */
class MessageDeflater(private val noContextTakeover: Boolean) : Closeable {
    private val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
    private val chunk = ByteArray(8192)

    /**
     * Replaces [buffer]'s bytes with their raw DEFLATE form, flushed with SYNC_FLUSH and without
     * the trailing empty block 00 00 FF FF (RFC 7692 7.2.1). Without context takeover every
     * message starts a fresh compression context.
     */
    fun deflate(buffer: Buffer) {
        if (noContextTakeover) deflater.reset()
        // Reading the input empties the buffer, so writing the result back replaces the message.
        deflater.setInput(buffer.readByteArray())
        val out = Buffer()
        do {
            val n = deflater.deflate(chunk, 0, chunk.size, Deflater.SYNC_FLUSH)
            out.write(chunk, 0, n)
        } while (n == chunk.size)
        if (out.size >= 4 && out.rangeEquals(out.size - 4, EMPTY_BLOCK)) {
            // Moves everything except the last four bytes into the now-empty buffer.
            buffer.write(out, out.size - 4)
        } else {
            buffer.writeAll(out)
            buffer.writeByte(0)
        }
    }

    override fun close() = deflater.end()

    private companion object {
        val EMPTY_BLOCK = "0000ffff".decodeHex()
    }
}
