/*
 * Applies payload masking across a buffer's segments and checks close codes before they are
 * written.
 */
package websocket

import okio.Buffer

/** Frame-level rules of RFC 6455 that [FrameWriter] applies. */
object FrameProtocol {

    /**
     * XORs every byte from the cursor's position to the end of its buffer with the 4-byte masking
     * key (RFC 6455 5.3), key byte i % 4 for the i-th byte from that position.
     */
    fun toggleMask(cursor: Buffer.UnsafeCursor, key: ByteArray) {
        // The key index runs on across segments, so the masking stays aligned when the payload
        // spans several.
        var i = 0
        do {
            val data = cursor.data ?: break
            for (pos in cursor.start until cursor.end) {
                data[pos] = (data[pos].toInt() xor key[i % key.size].toInt()).toByte()
                i++
            }
        } while (cursor.next() != -1)
    }

    /** Throws for a close code that RFC 6455 7.4 does not allow in a close frame. */
    fun validateCloseCode(code: Int) {
        // For example, 1000, 1014 and 3000 pass, while 999, 1005, 2000 and 5000 fail.
        val allowed = code in 1000..4999 && code !in 1004..1006 && code !in 1015..2999
        require(allowed) { "Close code $code is not allowed on the wire" }
    }
}
