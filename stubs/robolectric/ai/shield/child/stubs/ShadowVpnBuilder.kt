// Stand-in for the device's tun (a Robolectric shadow of VpnService.Builder): the tun is the device's and
// Robolectric cannot configure one (addAddress reaches a libcore method it lacks). It records the
// configuration ShieldVpnService asks for and, on establish(), hands the service one end of a fresh
// Unix-domain socket pair as its tun descriptor; the far end ([tun]) plays the device's network stack,
// writing what apps send and reading what the service answers, one IPv4 packet at a time.
package ai.shield.child.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.io.FileDescriptor
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    private fun record(line: String): VpnService.Builder {
        synchronized(lines) { lines += line }
        return builder
    }

    /**
     * These calls only record, whereas VpnService.Builder throws IllegalArgumentException for a
     * malformed address or prefix length.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int) = record("address $address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = record("route $address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String) = record("dns $address")

    /**
     * The package is never looked up, whereas Android throws PackageManager.NameNotFoundException
     * for one that is not installed.
     */
    @Implementation
    fun addDisallowedApplication(packageName: String) = record("disallowed $packageName")

    @Implementation
    fun establish(): ParcelFileDescriptor {
        record("establish")
        val dir = Files.createTempDirectory("tun")
        val address = UnixDomainSocketAddress.of(dir.resolve("tun"))
        val (near, far) = ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
            server.bind(address)
            val far = SocketChannel.open(address)
            // This is a stream pair, so a read on the service's end may return part of a packet or
            // several, unlike a tun, where each read yields one whole packet.
            server.accept() to far
        }
        Files.delete(address.path)
        Files.delete(dir)
        val end = Tun(far)
        tun = end
        val fd = near.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(near) as FileDescriptor
        return object : ParcelFileDescriptor(fd) {
            // Closing the tun closes the pair, so a read blocked on it ends.
            override fun close() {
                end.close()
                near.close()
                super.close()
            }
        }
    }

    /** The far end of a tun: the device's side, where apps' packets go in and the service's answers come out. */
    class Tun(private val channel: SocketChannel) : Closeable {
        init {
            channel.configureBlocking(false)
        }

        fun write(packet: ByteArray) {
            val buf = ByteBuffer.wrap(packet)
            while (buf.hasRemaining()) channel.write(buf)
        }

        /** The next packet the service wrote into the tun, or null when none came within [timeoutMillis]. */
        fun read(timeoutMillis: Long): ByteArray? {
            val deadline = System.currentTimeMillis() + timeoutMillis
            val head = fill(ByteBuffer.allocate(4), deadline) ?: return null
            val total = ((head[2].toInt() and 0xFF) shl 8) or (head[3].toInt() and 0xFF)
            val rest = fill(ByteBuffer.allocate(total - 4), deadline) ?: return null
            return head + rest
        }

        private fun fill(buf: ByteBuffer, deadline: Long): ByteArray? {
            while (buf.hasRemaining()) {
                if (channel.read(buf) < 0 || System.currentTimeMillis() > deadline) return null
                if (buf.hasRemaining()) Thread.sleep(10)
            }
            return buf.array()
        }

        override fun close() = channel.close()
    }

    companion object {
        /** Every configuration call, in order, across builders. */
        val lines = mutableListOf<String>()

        /** The far end of the tun established last. */
        @Volatile
        var tun: Tun? = null

        /** An IPv4/UDP DNS query for [name]'s A record, from the tun's address to the resolver [to]. */
        fun dnsQuery(name: String, to: ByteArray, sourcePort: Int): ByteArray {
            val question = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } +
                listOf<Byte>(0, 0, 1, 0, 1)
            val dns = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + question
            val udp = byteArrayOf((sourcePort shr 8).toByte(), sourcePort.toByte(), 0, 53, 0, (8 + dns.size).toByte(), 0, 0)
            return ipv4(17, to, udp + dns)
        }

        /** An IPv4 TCP SYN from the tun's address to [to]:[port] with sequence number [seq]. */
        fun tcpSyn(to: ByteArray, port: Int, seq: Int): ByteArray {
            val tcp = ByteArray(20)
            byteArrayOf(0xC3.toByte(), 0x50, (port shr 8).toByte(), port.toByte()).copyInto(tcp)
            ByteBuffer.wrap(tcp).putInt(4, seq)
            tcp[12] = 0x50
            tcp[13] = 0x02
            return ipv4(6, to, tcp)
        }

        private fun ipv4(protocol: Int, to: ByteArray, payload: ByteArray): ByteArray {
            val p = ByteArray(20) + payload
            p[0] = 0x45
            p[3] = p.size.toByte()
            p[8] = 64
            p[9] = protocol.toByte()
            byteArrayOf(10, 0, 0, 2).copyInto(p, 12)
            to.copyInto(p, 16)
            return p
        }
    }
}
