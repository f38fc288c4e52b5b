/*
 * Runs ShieldVpnService under Robolectric with ShadowVpnBuilder, which records each builder
 * setting as a text line and exposes the TUN as packets to write and read. The main test pairs a
 * device, starts the service in filter mode, sends a DNS query through the TUN and checks the raw
 * IPv4/UDP reply. It then turns on the kill switch and checks the switch to blackhole mode, where
 * a TCP SYN is answered with a reset. Other tests cover revocation reports, PauseState's daily cap
 * and stuck-blackhole release, and SNI extraction from a hand-built TLS ClientHello.
 */
package ai.shield.child

import ai.shield.child.data.Outbox
import ai.shield.child.service.ShieldForegroundService
import ai.shield.child.service.ShieldVpnService
import ai.shield.child.stubs.AndroidHost
import ai.shield.child.stubs.BackendStandIn
import ai.shield.child.stubs.DohStandIn
import ai.shield.child.stubs.ShadowVpnBuilder
import android.app.Application
import android.content.Intent
import child.core.SniParser
import core.VideoSniFilter
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import policy.PauseState
import policy.PolicyCache
import policy.PolicySnapshot

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshDevice()
        // A null prepare result means VPN consent is in place; the revocation test sets an intent
        // instead.
        ShadowVpnService.setPrepareResult(null)
        // The recorded lines are cleared under their own lock, as configured also reads them.
        synchronized(ShadowVpnBuilder.lines) { ShadowVpnBuilder.lines.clear() }
        ShadowVpnBuilder.tun = null
    }

    /**
     * True once the builder has recorded exactly this setting line, within waitUntil's ten
     * seconds.
     */
    private fun configured(line: String) = waitUntil { synchronized(ShadowVpnBuilder.lines) { line in ShadowVpnBuilder.lines } }

    @Test
    fun keepsFilterOrBlackholeModeAsPauseStateDecidesAndItsWatchdogRunsThePolicy() {
        BackendStandIn().use { backend ->
            DohStandIn().use {
                val store = pair(app, backend.baseUrl)
                store.dohHostname = "localhost"
                store.familyTimezone = "UTC"
                backend.family = backend.family.copy(policy = backend.family.policy.copy(bedtimeEnabled = false))
                val vpn = Robolectric.buildService(ShieldVpnService::class.java).create().get()
                vpn.onStartCommand(Intent(app, ShieldVpnService::class.java), 0, 1)
                // filter mode: DNS goes to the DoH host's address, as its certificate verified it
                assertTrue(configured("route 127.0.0.1/32"))
                assertTrue(configured("dns 127.0.0.1"))
                assertTrue(waitUntil { ShadowVpnBuilder.tun != null })
                val filterTun = ShadowVpnBuilder.tun!!
                // The third argument is the query's UDP source port, 0x9C40, to which the reply
                // must return.
                filterTun.write(ShadowVpnBuilder.dnsQuery("school.example.org", byteArrayOf(8, 8, 8, 8), 0x9C40))
                val reply = filterTun.read(10_000)!!
                // Bytes 12..19 of the IPv4 header are the source and destination addresses; the
                // reply's source is the address the query was sent to.
                assertEquals(listOf<Byte>(8, 8, 8, 8, 10, 0, 0, 2), reply.slice(12..19))
                // The UDP source and destination ports: 53, then the query's port 0x9C40.
                assertEquals(listOf<Byte>(0, 53, 0x9C.toByte(), 0x40), reply.slice(20..23))
                var sum = 0
                // Sums the 20-byte header as ten 16-bit words, then folds the carries back in; a
                // correct header checksum makes the total 0xFFFF.
                for (i in 0 until 20 step 2) sum += ((reply[i].toInt() and 0xFF) shl 8) or (reply[i + 1].toInt() and 0xFF)
                while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
                assertEquals(0xFFFF, sum) // a valid IPv4 header checksum
                assertEquals(listOf<Byte>(0, 0), reply.slice(26..27)) // no UDP checksum, valid over IPv4
                assertEquals(listOf<Byte>(192.toByte(), 0, 2, 10), reply.takeLast(4)) // the DoH host's A record
                // the watchdog: policy fetched, foreground service kept running
                assertTrue(waitUntil { PolicyCache.loadPolicy(app) != null })
                val started = { shadowOf(app).allStartedServices.map { it.component?.className } } // read while threads start more
                assertTrue(waitUntil { runCatching { ShieldForegroundService::class.java.name in started() }.getOrDefault(false) })

                // With the kill switch on, a sync request makes the service decide its mode again.
                store.killSwitchLocal = true
                vpn.onStartCommand(Intent(ShieldVpnService.ACTION_SYNC), 0, 2)
                assertTrue(configured("route 0.0.0.0/0"))
                assertTrue(store.blackholeSince > 0)
                // Blackhole mode opens a new TUN, distinct from the filter one.
                assertTrue(waitUntil { ShadowVpnBuilder.tun !== filterTun })
                val tun = ShadowVpnBuilder.tun!!
                // A SYN to port 853 with sequence number 1000.
                tun.write(ShadowVpnBuilder.tcpSyn(byteArrayOf(9, 9, 9, 9), 853, 1000))
                val reset = tun.read(10_000)!!
                // Byte 33 is the TCP flags byte: a 20-byte IPv4 header plus offset 13.
                assertEquals(0x14, reset[33].toInt()) // RST+ACK
                // Offset 28 is the TCP acknowledgement number, which for a SYN with sequence 1000
                // must be 1001.
                assertEquals(1001, ByteBuffer.wrap(reset).getInt(28))
                vpn.onStartCommand(Intent(ShieldVpnService.ACTION_STOP), 0, 3)
                vpn.onDestroy()
                awaitBackground()
            }
        }
    }

    @Test
    fun revocationIsReportedUnlessItWasOurOwnRestart() {
        pair(app, "http://127.0.0.1:9/api/v1/")
        val vpn = Robolectric.buildService(ShieldVpnService::class.java).create().get()
        // A non-null prepare result means consent is gone, so this revoke is not the service's own
        // restart and is queued as a tamper report.
        ShadowVpnService.setPrepareResult(Intent("consent")) // the user took VPN consent away
        vpn.onRevoke()
        assertEquals(1, Outbox.size(app, "tamper"))
        vpn.onDestroy()
    }

    @Test
    fun dailyCapBlackholesOnceTodaysUsageReachesIt() {
        val store = pair(app, "http://127.0.0.1:9/api/v1/")
        store.familyTimezone = noonZone()
        installApp(app, "com.example.game")
        val used = useApp(app, "com.example.game", 5)
        // A cap one minute above today's use does not blackhole.
        cachePolicy(app, PolicySnapshot(fetchedAtMillis = System.currentTimeMillis(), dailyMinutes = used + 1))
        assertEquals(false, PauseState.evaluate(app).blackhole)
        freshDevice() // past PauseState's usage cache
        // A cap equal to the minutes used.
        cachePolicy(app, PolicySnapshot(fetchedAtMillis = System.currentTimeMillis(), dailyMinutes = used))
        val d = PauseState.evaluate(app)
        assertEquals(true, d.blackhole)
        assertEquals("policy_daily_cap", d.reason)
    }

    @Test
    fun stuckBlackholeIsLiftedAndReported() {
        val store = pair(app, "http://127.0.0.1:9/api/v1/")
        store.killSwitchLocal = true
        assertEquals("kill_switch", PauseState.evaluate(app).reason)
        // More than a day in blackhole mode while online without a policy fetch counts as stuck.
        store.bhOnlineNoFetchMs = 86_400_001L
        val d = PauseState.evaluate(app)
        assertEquals(false, d.blackhole)
        assertEquals("stuck_lifted", d.reason)
        // Lifting sets a lasting override and queues one tamper report, so the next evaluation
        // gives override_off.
        assertTrue(store.pauseOverrideOff)
        assertEquals(1, Outbox.size(app, "tamper"))
        assertEquals("override_off", PauseState.evaluate(app).reason)
    }

    @Test
    fun sniOfAVideoHostIsFlagged() {
        // The host name's case does not matter, a name that only ends in the same letters is not
        // flagged, and an all-zero buffer yields no server name.
        assertTrue(VideoSniFilter.isBlocked(SniParser.extractServerName(clientHello("www.YouTube.com"), 200)!!))
        assertEquals("example.org", SniParser.extractServerName(clientHello("example.org"), 200))
        assertTrue(!VideoSniFilter.isBlocked("notyoutube.com"))
        assertNull(SniParser.extractServerName(ByteBuffer.wrap(ByteArray(200)), 200))
    }

    /** A TLS ClientHello with one cipher suite, no session id and a server_name extension. */
    private fun clientHello(host: String): ByteBuffer {
        val name = host.toByteArray()
        // server_name extension: type 0, extension length, list length, name type 0 and a one-byte
        // name length; the one-byte lengths hold only for short names.
        val sni = byteArrayOf(0, 0, 0, (name.size + 5).toByte(), 0, (name.size + 3).toByte(), 0, 0, name.size.toByte()) + name
        // Version and random as 34 zero bytes, then an empty session id, a two-byte list with one
        // cipher suite, one null compression method, and the extensions length.
        val body = ByteArray(2 + 32) + byteArrayOf(0, 0, 2, 0x13, 0x01, 1, 0, 0, sni.size.toByte()) + sni
        // Handshake type 1 (ClientHello) with a three-byte length whose upper bytes are zero.
        val handshake = byteArrayOf(1, 0, 0, body.size.toByte()) + body
        // Record type 0x16 (handshake), version bytes 3,1, and a two-byte length.
        val record = byteArrayOf(0x16, 3, 1, 0, handshake.size.toByte()) + handshake
        // Padded with zeros to the 200 bytes that the parser is given.
        return ByteBuffer.wrap(record.copyOf(200))
    }
}
