package child.core

import java.nio.ByteBuffer

object SniParser {
    /** Extract SNI host name from a TLS ClientHello buffer. Returns null if unparseable. */
    fun extractServerName(buf: ByteBuffer, length: Int): String? {
        // Reject anything too short to contain a minimal TLS ClientHello with SNI.
        if (length < 47) return null

        val raw = buf.array()

        // TLS record header: type must be 0x16 (handshake), offset 0
        if ((raw[0].toInt() and 0xFF) != 0x16) return null

        // Handshake type must be 0x01 (ClientHello), offset 5
        if ((raw[5].toInt() and 0xFF) != 0x01) return null

        // session_id length byte at offset 43, then skip session_id
        if (43 >= length) return null
        val sessionIdLen = (raw[43].toInt() and 0xFF)
        var pos = 44 + sessionIdLen
        if (pos + 2 >= length) return null

        // cipher_suites length: 2 bytes at pos, then skip 2 + len bytes
        val cipherLen = ((raw[pos].toInt() and 0xFF) shl 8) or (raw[pos + 1].toInt() and 0xFF)
        pos += 2 + cipherLen
        if (pos + 1 >= length) return null

        // compression_methods length: 1 byte at pos, then skip 1 + len bytes
        val compLen = raw[pos].toInt() and 0xFF
        pos += 1 + compLen
        if (pos + 2 >= length) return null

        // extensions length: 2 bytes at pos
        val extTotalLen = ((raw[pos].toInt() and 0xFF) shl 8) or (raw[pos + 1].toInt() and 0xFF)
        pos += 2
        val extEnd = pos + extTotalLen

        // Walk extensions looking for server_name (type 0x0000)
        var ep = pos
        while (ep + 4 <= extEnd && ep + 4 <= length) {
            val extType = ((raw[ep].toInt() and 0xFF) shl 8) or (raw[ep + 1].toInt() and 0xFF)
            val extLen  = ((raw[ep + 2].toInt() and 0xFF) shl 8) or (raw[ep + 3].toInt() and 0xFF)
            ep += 4

            if (extType == 0x0000) {
                // server_name extension: list_length(2) name_type(1) name_length(2) name(name_length bytes)
                if (ep + 5 > length) return null
                // list_length(2) at ep, name_type(1) at ep+2, name_length(2) at ep+3
                val nameType = raw[ep + 2].toInt() and 0xFF
                val nameLen  = ((raw[ep + 3].toInt() and 0xFF) shl 8) or (raw[ep + 4].toInt() and 0xFF)
                ep += 5
                // nameType 0 = host_name
                if (nameType != 0) return null
                if (ep + nameLen > length) return null
                return String(raw, ep, nameLen, Charsets.US_ASCII)
            }

            ep += extLen
        }

        return null
    }
}
