/*
 * Encodes WebSocket frames into the sink's buffer: control frames (close, ping, pong) are flushed
 * at once, while message frames are only emitted. In client mode every frame is masked with a
 * fresh random key. When compression is on, message payloads at or above the minimum size are
 * deflated and flagged with bit 0x40. After writeClose, even a failed one, every further write
 * throws IOException.
 */
package websocket

import okio.Buffer
import okio.BufferedSink
import okio.ByteString
import java.io.Closeable
import java.io.IOException
import java.util.Random

class FrameWriter(
  private val isClient: Boolean,
  private val sink: BufferedSink,
  private val random: Random,
  private val compressionEnabled: Boolean,
  private val noContextTakeover: Boolean,
  private val minimumDeflateSize: Long,
) : Closeable {
  /** The [Buffer] of [sink]. */
  private val sinkBuffer = sink.buffer

  /**
   * Created on the first compressed message and then reused, so deflate state carries across
   * messages unless noContextTakeover is passed.
   */
  private var deflater: MessageDeflater? = null

  private var closed = false

  /** Holds the message being written; deflated in place when compression applies. */
  private val messageBuffer = Buffer()

  /** Client mask key, refilled with random bytes for each frame. */
  private val maskKey: ByteArray? = if (isClient) ByteArray(4) else null

  /**
   * Lets the mask be XORed into buffered payload bytes in place, segment by segment, without
   * copying.
   */
  private val maskCursor: Buffer.UnsafeCursor? = if (isClient) Buffer.UnsafeCursor() else null

  private fun writeControlFrame(
    opcode: Int,
    payload: ByteString,
  ) {
    if (closed) throw IOException("closed")

    val payloadSize = payload.size
    // A control frame's length must fit the 7-bit field directly; extended lengths are not allowed
    // here.
    require(payloadSize <= 125) { "Payload size must be less than or equal to 125" }

    sinkBuffer.writeByte(0x80 or opcode) // Set the final bit since we don't fragment control frames.
    if (isClient) {
      sinkBuffer.writeByte(0x80 or payloadSize) // mask bit
      random.nextBytes(maskKey!!)
      sinkBuffer.write(maskKey)

      if (payloadSize > 0) {
        val payloadStart = sinkBuffer.size
        sinkBuffer.write(payload)

        sinkBuffer.readAndWriteUnsafe(maskCursor!!)
        // Seeking to payloadStart skips the header and mask key already in the sink buffer, so
        // only payload bytes get masked.
        maskCursor.seek(payloadStart)
        FrameProtocol.toggleMask(maskCursor, maskKey)
        maskCursor.close()
      }
    } else {
      sinkBuffer.writeByte(payloadSize)
      sinkBuffer.write(payload)
    }
    sink.flush()
  }

  override fun close() {
    deflater?.close()
  }

  fun writeClose(
    code: Int,
    reason: ByteString?,
  ) {
    var payload = ByteString.EMPTY

    // The payload is two code bytes followed by the reason. For example, code 1000 with reason
    // "bye" makes 5 bytes; code 0 with no reason sends an empty payload.
    if (code != 0 || reason != null) {
      if (code != 0) FrameProtocol.validateCloseCode(code)

      val buffer = Buffer()
      buffer.writeShort(code)
      if (reason != null) {
        buffer.write(reason)
      }
      payload = buffer.readByteString()
    }

    try {
      writeControlFrame(8, payload) // close opcode
    } finally {
      closed = true
    }
  }

  @Throws(IOException::class)
  fun writeMessageFrame(
    formatOpcode: Int,
    data: ByteString,
  ) {
    if (closed) throw IOException("closed")

    messageBuffer.write(data)

    var b0 = formatOpcode or 0x80 // final bit
    // The threshold is checked against the uncompressed size; deflate rewrites messageBuffer in
    // place.
    if (compressionEnabled && data.size >= minimumDeflateSize) {
      val deflater = this.deflater ?: MessageDeflater(noContextTakeover).also { this.deflater = it }
      deflater.deflate(messageBuffer)
      b0 = b0 or 0x40 // compressed bit
    }

    val dataSize = messageBuffer.size
    sinkBuffer.writeByte(b0)

    val maskBit = if (isClient) 0x80 else 0
    // For example, 200 bytes encode as 126 plus a 2-byte length, and 70000 bytes as 127 plus an
    // 8-byte length.
    when {
      dataSize <= 125L -> {
        sinkBuffer.writeByte(maskBit or dataSize.toInt())
      }
      dataSize <= 65535L -> {
        sinkBuffer.writeByte(maskBit or 126)
        sinkBuffer.writeShort(dataSize.toInt())
      }
      else -> {
        sinkBuffer.writeByte(maskBit or 127)
        sinkBuffer.writeLong(dataSize)
      }
    }

    if (isClient) {
      random.nextBytes(maskKey!!)
      sinkBuffer.write(maskKey)

      if (dataSize > 0L) {
        messageBuffer.readAndWriteUnsafe(maskCursor!!)
        // messageBuffer holds only this message, so masking starts at offset 0.
        maskCursor.seek(0L)
        FrameProtocol.toggleMask(maskCursor, maskKey)
        maskCursor.close()
      }
    }

    sinkBuffer.write(messageBuffer, dataSize)
    sink.emit()
  }

  /** Send a ping with the supplied payload.  */
  fun writePing(payload: ByteString) = writeControlFrame(9, payload)

  /** Send a pong with the supplied payload.  */
  fun writePong(payload: ByteString) = writeControlFrame(10, payload)
}
