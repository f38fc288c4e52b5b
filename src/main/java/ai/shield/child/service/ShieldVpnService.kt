package ai.shield.child.service

import ai.shield.child.data.DeviceStore
import ai.shield.child.data.FeedUploader
import ai.shield.child.push.PolicyPoll
import ai.shield.child.push.PolicyPoller
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import child.core.AppLogger
import child.core.DiagnosticLog
import child.core.PolicyHelper
import child.core.SniParser
import core.VideoSniFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import policy.BlackholeExemptions
import policy.BlackholeTracker
import policy.NetworkChecker
import policy.PauseState
import policy.PolicyFetcher
import policy.ReminderRules
import policy.SystemAppChecker
import policy.TrustedTimeGuard
import policy.VpnStateHolder
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.nio.Buffer
import java.nio.ByteBuffer
import javax.net.SocketFactory
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import java.util.concurrent.TimeUnit

class ShieldVpnService : VpnService() {

    companion object {
        /** Current always-on/lockdown level, or null below API 29 or when it can't be read. */
        @Volatile
        var level: VpnStateHolder.VpnLevel? = null

        /** Enable/disable SNI video filtering on the tunnel. */
        const val ACTION_SET_SNI_FILTER = "ai.shield.child.VPN_SNI_FILTER"
        const val EXTRA_SNI_FILTER_ENABLED = "enabled"

        const val ACTION_SYNC = "ai.shield.child.VPN_SYNC"
        const val ACTION_STOP = "ai.shield.child.VPN_STOP"

        private const val SESSION = "Shield"
        private const val TUN_ADDRESS = "10.0.0.2"
        private const val FALLBACK_DNS = "1.1.1.1"

        private const val PORT_DNS = 53
        private const val PORT_HTTPS = 443
        private const val PROTO_UDP = 17
        private const val PROTO_TCP = 6

        // TUN read buffer
        private const val MTU = 1500

        // Watchdog interval
        private const val WATCH_MS = 30_000L

        // Filter mode: public DNS resolvers routed into the tun, so queries sent to
        // them directly are captured as well.
        private val PUBLIC_RESOLVERS = listOf(
            "8.8.8.8", "8.8.4.4",                         // Google
            "1.1.1.1", "1.0.0.1",                         // Cloudflare
            "9.9.9.9", "149.112.112.112",                 // Quad9
            "208.67.222.222", "208.67.220.220",           // OpenDNS
            "94.140.14.14", "94.140.15.15",               // AdGuard
        )
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var tun: ParcelFileDescriptor? = null
    private var pumpJob: Job? = null
    private var watchJob: Job? = null
    private var sniFilterEnabled = false

    /** The mode currently configured on [tun] (null when the tun is down). */
    @Volatile
    private var tunBlackhole: Boolean? = null

    /** The mode wanted by the last decision in [applyDesiredMode]. */
    @Volatile
    private var blackholeMode = false

    @Volatile
    private var dohClient: OkHttpClient? = null

    /** elapsedRealtime of the last mode switch. */
    @Volatile
    private var lastSwitchAt = 0L

    /** Set when the tun is torn down for a switch; cleared once it is established again. */
    @Volatile
    private var selfRestartPending = false

    /** Start-tun has been called but not yet finished — a concurrent start-tun must become a no-op. */
    @Volatile
    private var starting = false

    /** elapsedRealtime when we last tore down the tun for a switch. */
    @Volatile
    private var selfRestartAt = -WATCH_MS

    /**
     * Below API 29 the always-on and lockdown state cannot be read, so level stays null.
     */
    private fun refreshLevel() {
        level = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VpnStateHolder.levelFor(isAlwaysOn, isLockdownEnabled)
            } else {
                null
            }
        } catch (_: Throwable) {
            null
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // NOT_STICKY keeps the system from restarting the service after an explicit stop.
            ACTION_STOP -> { stopTun(); stopSelf(); return START_NOT_STICKY }
            ACTION_SET_SNI_FILTER -> {
                // A missing extra turns the filter off.
                sniFilterEnabled = intent?.getBooleanExtra(EXTRA_SNI_FILTER_ENABLED, false) == true
                AppLogger.debug("VpnService", "SNI video filter: $sniFilterEnabled")
                return START_STICKY
            }
        }
        refreshLevel()
        ensureWatcher()
        applyDesiredMode()
        return START_STICKY
    }

    override fun onRevoke() {
        // Report the revocation as tamper only when the rules say it is over the limit.
        val consentLost = try { VpnService.prepare(applicationContext) != null }
        catch (_: Throwable) { true }
        // On the tamper path super.onRevoke() still runs, after the report.
        if (!ReminderRules.isOverLimit(consentLost, SystemClock.elapsedRealtime() - selfRestartAt)) {
            super.onRevoke(); return
        }
        FeedUploader.reportTamper(applicationContext, "VPN_KILLED",
            mapOf("reason" to "revoked"))
        super.onRevoke()
    }

    /**
     * Brings the tun in line with the current policy decision from [PauseState].
     * This is the only place where the tun is switched between filter and
     * blackhole mode; when nothing needs to change it returns early.
     */
    @Synchronized
    private fun applyDesiredMode() {
        val decision = PauseState.evaluate(this)
        val wantBlackhole = decision.blackhole
        val now = SystemClock.elapsedRealtime()
        // With a tun up and no switch called for, blackholeMode only follows the wish when the tun
        // already has that mode.
        if (tun != null &&
            !ReminderRules.shouldPrompt(tunBlackhole, wantBlackhole, now - lastSwitchAt)
        ) {
            if (wantBlackhole == tunBlackhole) blackholeMode = wantBlackhole
            return
        }
        // No tun yet but a start in progress: the wish is recorded, and startTun re-applies it
        // when it finishes.
        if (tun == null && starting) {
            // A start is already running; it picks up the new mode when it finishes.
            blackholeMode = wantBlackhole; return
        }
        DiagnosticLog.log(
            this,
            "vpn",
            "mode=${if (wantBlackhole) "blackhole" else "filter"} " +
                "was=${if (blackholeMode) "blackhole" else "filter"} reason=${decision.reason}",
        )
        // Keep the first blackhole timestamp while blackholed; reset it in filter mode.
        try {
            val s = DeviceStore.get(this)
            s.blackholeSince = if (wantBlackhole) {
                s.blackholeSince.takeIf { it > 0 }
                    ?: TrustedTimeGuard.currentTime(this)
            } else 0L
            if (!wantBlackhole) s.bhOnlineNoFetchMs = 0L
        } catch (_: Throwable) {}
        blackholeMode = wantBlackhole
        lastSwitchAt = now
        // onRevoke and the watchdog measure elapsed time from this switch.
        selfRestartAt = now
        // establishTun clears this. If it is still set later, the watchdog reports the tun as not
        // re-established.
        selfRestartPending = true
        // The old tun is closed first so startTun sees it as down. startTun itself returns when a
        // start is already running.
        if (tun != null) stopTun()
        startTun()
    }

    /**
     * Periodic watchdog: tracks blackhole time while online, re-applies the mode,
     * reports a tun that was not brought back, keeps the poller and foreground
     * service alive and fetches the policy when due.
     */
    private fun ensureWatcher() {
        // Repeated start commands must not start a second watch loop.
        if (watchJob?.isActive == true) return
        watchJob = scope.launch {
            var lastFetchAt = 0L
            var lastTickAt = 0L
            while (isActive) {
                runCatching {
                    val now = SystemClock.elapsedRealtime()
                    // The first tick adds no time, because there is no earlier tick to measure
                    // from.
                    val sinceLastTick = if (lastTickAt > 0L) now - lastTickAt else 0L
                    lastTickAt = now
                    val store = DeviceStore.get(applicationContext)
                    store.bhOnlineNoFetchMs = BlackholeTracker.accumulate(
                        store.bhOnlineNoFetchMs,
                        sinceLastTick,
                        NetworkChecker.isOnlineWithoutVpn(applicationContext),
                        blackholeMode,
                    )
                }
                // This block is separate, so a failure in the accounting above still lets the mode
                // be applied.
                runCatching {
                    applyDesiredMode()
                    if (ReminderRules.isSessionOverdue(selfRestartPending, tun != null,
                            SystemClock.elapsedRealtime() - selfRestartAt)) {
                        selfRestartPending = false
                        FeedUploader.reportTamper(applicationContext, "VPN_KILLED",
                            mapOf("reason" to "not_reestablished"))
                    }
                    PolicyPoller.start(applicationContext, scope)
                    ShieldForegroundService.ensureRunning(applicationContext, "vpn_watch")
                    val nowMs = System.currentTimeMillis()
                    // The fetch schedule uses wall-clock time, unlike the elapsedRealtime used for
                    // switches.
                    if (PolicyHelper.isDue(lastFetchAt, nowMs, PolicyPoll.fetchGapMs(blackholeMode))) {
                        lastFetchAt = nowMs
                        PolicyFetcher.refreshPolicy(applicationContext)
                        // Applied again right away, so a fetched policy takes effect now rather
                        // than on the next 30 s tick.
                        applyDesiredMode()
                    }
                }.onFailure { AppLogger.warn("VpnService", "mode watch failed", it) }
                delay(WATCH_MS)
            }
        }
    }

    private suspend fun establishTun() {
        val store = DeviceStore.get(this)
        if (!store.isEnrolled) {
            AppLogger.warn("VpnService", "VPN started before enrollment; stopping")
            stopSelf()
            return
        }
        // IPv4 address of the DoH host whose TLS certificate matched; IPv6 is ignored.
        val resolved = store.dohHostname?.let { host ->
            withContext(Dispatchers.IO) { resolveDoHHost(host) }
        }?.takeIf { !it.contains(':') }
        // Saved so a later start can still use this address when resolution fails.
        if (resolved != null) store.dnsIp = resolved
        val blackhole = blackholeMode
        val shieldDns = resolved ?: store.dnsIp
        // Filter mode cannot route DNS without an address, so the service stops instead of running
        // an open tunnel. Blackhole mode needs no DNS address.
        if (shieldDns == null && !blackhole) {
            AppLogger.warn("VpnService", "Shield DNS address unknown; VPN not started (fail closed, will retry)")
            stopSelf()
            return
        }
        val builder = Builder()
            .setSession(SESSION)
            .addAddress(TUN_ADDRESS, 32)
            .setMtu(MTU)
            .setBlocking(false)
            .also { runCatching { it.addDisallowedApplication(packageName) } }
        if (blackhole) {
            // Capture all IPv4 and IPv6 traffic.
            builder.addRoute("0.0.0.0", 0)
            runCatching { builder.addDnsServer("10.0.0.1") }
            runCatching {
                // IPv6 is optional. If the device refuses the address or the route, blackhole
                // still covers IPv4.
                builder.addAddress("fd00:5348:4c44::2", 128)
                builder.addRoute("::", 0)
            }
            // Exemptions apply only to packages that SystemAppChecker reports as system apps.
            BlackholeExemptions.packages()
                .filter { SystemAppChecker.isSystemApp(this, it) }
                .forEach { runCatching { builder.addDisallowedApplication(it) } }
        } else {
            // Capture only Shield DNS and the public resolvers.
            builder.addRoute(shieldDns!!, 32).addDnsServer(shieldDns)
            // Skipping shieldDns avoids adding the same /32 route twice.
            PUBLIC_RESOLVERS.filter { it != shieldDns }
                .forEach { runCatching { builder.addRoute(it, 32) } }
        }
        val fd = builder.establish()
        if (fd == null) {
            AppLogger.error("VpnService", "Failed to establish VPN interface")
            stopSelf()
            return
        }
        tun = fd
        // The DoH client exists only in filter mode. In blackhole mode handleDns is never reached.
        dohClient = if (!blackhole && shieldDns != null) {
            store.dohHostname?.let { buildDohClient(it, shieldDns) }
        } else null
        tunBlackhole = blackhole
        refreshLevel()
        selfRestartPending = false
        // The empty address is passed only in blackhole mode, where the pump never reads it.
        pumpJob = scope.launch { pumpLoop(shieldDns ?: "", blackhole) }
        AppLogger.debug("VpnService", "VPN tun established, blackhole=$blackhole sni_filter=$sniFilterEnabled")
    }

    /** Client for DoH whose sockets bypass the tun and whose DNS is pinned to [verifiedIp]. */
    private fun buildDohClient(dohHost: String, verifiedIp: String): OkHttpClient {
        val factory = object : SocketFactory() {
            override fun createSocket(): Socket = protectSocket(Socket())

            override fun createSocket(host: String, port: Int): Socket =
                protectSocket(Socket()).apply { connect(InetSocketAddress(host, port)) }

            override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
                protectSocket(Socket()).apply { connect(InetSocketAddress(host, port)) }

            override fun createSocket(host: InetAddress, port: Int): Socket =
                protectSocket(Socket()).apply { connect(InetSocketAddress(host, port)) }

            override fun createSocket(
                address: InetAddress,
                port: Int,
                localAddress: InetAddress,
                localPort: Int,
            ): Socket = protectSocket(Socket()).apply { connect(InetSocketAddress(address, port)) }

            private fun protectSocket(s: Socket): Socket {
                // Binding first gives the socket a descriptor, which protect() needs. A protected
                // socket bypasses the tun, so DoH traffic to the routed resolver address is not
                // captured by this service.
                s.bind(InetSocketAddress(0))
                if (!protect(s)) {
                    AppLogger.warn("VpnService", "protect(socket) failed")
                }
                return s
            }
        }
        return OkHttpClient.Builder()
            .socketFactory(factory)
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    // Only the DoH host resolves, and always to the verified address. Any other
                    // name, including a redirect target, fails with UnknownHostException.
                    if (!hostname.equals(dohHost, ignoreCase = true)) {
                        throw UnknownHostException(hostname)
                    }
                    return listOf(InetAddress.getByName(verifiedIp))
                }
            })
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    /** First IPv4 address of [hostname] that presents a valid certificate for it, or null. */
    private fun resolveDoHHost(hostname: String): String? = try {
        InetAddress.getAllByName(hostname)
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
            .firstOrNull { verifyTlsIdentity(it, hostname) }
    } catch (_: Throwable) {
        null
    }

    private fun verifyTlsIdentity(ip: String, hostname: String): Boolean = try {
        Socket().use { raw ->
            raw.bind(InetSocketAddress(0))
            // The candidate address may already be routed into the tun, so the check must leave
            // through the underlying network.
            protect(raw)
            raw.connect(InetSocketAddress(ip, PORT_HTTPS), 3000)
            raw.soTimeout = 3000
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            (factory.createSocket(raw, hostname, PORT_HTTPS, true) as SSLSocket).use { tls ->
                val params = tls.sslParameters
                // HTTPS endpoint identification makes the handshake throw when the certificate
                // does not match the hostname, so that address is rejected.
                params.endpointIdentificationAlgorithm = "HTTPS"
                tls.sslParameters = params
                tls.startHandshake()
            }
        }
        true
    } catch (_: Throwable) {
        false
    }

    private fun buildTcpReset(q: ByteArray, len: Int): ByteArray? {
        val b0 = q[0].toInt()
        if ((b0 shr 4) != 4) return null          // IPv4 only
        val ihl = (b0 and 0x0F) * 4
        if (len < ihl + 20) return null
        val flags = q[ihl + 13].toInt()
        if (flags and 0x04 != 0) return null                // never answer a RST
        // The data offset comes from the high nibble of TCP byte 12. A 60-byte packet with a
        // 20-byte IP header and a 20-byte TCP header carries 20 bytes of payload. A header that
        // claims more than the packet holds counts as 0.
        val payload = (len - ihl - ((q[ihl + 12].toInt() shr 4) and 0x0F) * 4).coerceAtLeast(0)
        fun u32(b: ByteArray, i: Int) = ((b[i].toLong() and 0xFF) shl 24) or ((b[i + 1].toLong() and 0xFF) shl 16) or
                ((b[i + 2].toLong() and 0xFF) shl 8) or (b[i + 3].toLong() and 0xFF)
        fun fold(start: Int, p: ByteArray, off: Int, end: Int): Int {
            var s = start
            var i = off
            while (i + 1 < end) { s += ((p[i].toInt() and 0xFF) shl 8) or (p[i + 1].toInt() and 0xFF); i += 2 }
            while (s shr 16 != 0) { s = (s and 0xFFFF) + (s shr 16) }
            return s
        }
        val seq = u32(q, ihl + 4)
        val hasAck = flags and 0x10 != 0
        // With ACK: RST at the peer's ack number; without: RST+ACK with seq 0.
        val rSeq = if (hasAck) u32(q, ihl + 8) else 0L
        // The ACK answers every sequence number the packet used: payload bytes plus one each for
        // SYN and FIN, kept to 32 bits. A bare SYN with seq 1000 and no data gets ack 1001; a
        // 100-byte segment at seq 0xFFFFFFF0 wraps to 0x54.
        val rAck = (seq + payload + (if (flags and 0x02 != 0) 1 else 0) + (if (flags and 0x01 != 0) 1 else 0)) and 0xFFFFFFFFL
        val total = 40
        val p = ByteArray(total)
        // 0x45 is version 4 with a 5-word (20-byte) header and no options, so the packet is always
        // exactly 40 bytes. Byte 6 sets Don't Fragment, TTL is 64, and protocol is TCP.
        p[0] = 0x45; p[2] = 0; p[3] = total.toByte()
        p[6] = 0x40.toByte(); p[8] = 0x40.toByte(); p[9] = PROTO_TCP.toByte()
        // src = remote, dst = local
        System.arraycopy(q, 16, p, 12, 4)
        System.arraycopy(q, 12, p, 16, 4)
        p[20] = q[ihl + 2]; p[21] = q[ihl + 3]
        p[22] = q[ihl]; p[23] = q[ihl + 1]
        for (i in 0 until 4) {
            val sh = 24 - i * 8
            p[24 + i] = (rSeq shr sh).toByte()
            p[28 + i] = (rAck shr sh).toByte()
        }
        // Data offset of 5 words. No TCP options are sent, and the window field stays zero.
        p[32] = 0x50
        p[33] = (if (hasAck) 0x04 else 0x14).toByte()  // RST or RST+ACK
        // The sum covers the 20 header bytes while the checksum field is still zero, so it matches
        // what a receiver recomputes.
        val c = fold(0, p, 0, 20).inv()
        p[10] = ((c and 0xFFFF) shr 8).toByte(); p[11] = (c and 0xFF).toByte()
        // Pseudo header: addresses + protocol (6) + TCP length (20)
        val c3 = fold(fold(0, p, 12, 20) + 26, p, 20, total).inv()
        p[36] = ((c3 and 0xFFFF) shr 8).toByte(); p[37] = (c3 and 0xFF).toByte()
        return p
    }

    /**
     * Wrap a DNS response packet into a full IPv4/UDP packet
     * to be written back to the TUN interface.
     */
    internal fun buildDnsReply(query: ByteArray, dnsResp: ByteArray, respLen: Int): ByteArray? {
        val ihl = (query[0].toInt() and 0x0F) * 4
        if (query.size < ihl + 8) return null
        val totalLen = ihl + 8 + respLen
        val p = ByteArray(totalLen)

        // Copy IP header, swap src/dst IPs
        System.arraycopy(query, 0, p, 0, ihl)
        // Swap IPs (src at 12, dst at 16, ahead of any options)
        System.arraycopy(query, 12, p, 16, 4)
        System.arraycopy(query, 16, p, 12, 4)

        // IP total length
        p[2] = ((totalLen shr 8) and 0xFF).toByte()
        p[3] = (totalLen and 0xFF).toByte()

        // Copy UDP header, swap src/dst ports
        // Query UDP at ihl: [srcPort(2), dstPort(2), length(2), csum(2)]
        // Reply: reversed: dstPort=query srcPort, srcPort=query dstPort
        p[ihl]     = query[ihl + 2]  // dst port = query src port
        p[ihl + 1] = query[ihl + 3]
        p[ihl + 2] = query[ihl]      // src port = query dst port
        p[ihl + 3] = query[ihl + 1]
        // UDP length
        val udpLen = 8 + respLen
        p[ihl + 4] = ((udpLen shr 8) and 0xFF).toByte()
        p[ihl + 5] = (udpLen and 0xFF).toByte()
        // UDP checksum: 0 = not computed (valid for UDP/IPv4)
        p[ihl + 6] = 0
        p[ihl + 7] = 0

        // IP header checksum — зануляем, считаем, записываем
        p[10] = 0
        p[11] = 0
        var csum = 0
        // Checksum over the whole copied header, options included, with bytes 10..11 zeroed first.
        for (i in 0 until ihl step 2) { csum += ((p[i].toInt() and 0xFF) shl 8) or (p[i+1].toInt() and 0xFF) }
        while (csum shr 16 != 0) { csum = (csum and 0xFFFF) + (csum shr 16) }
        val ipCsum = csum.inv() and 0xFFFF
        p[10] = ((ipCsum shr 8) and 0xFF).toByte()
        p[11] = (ipCsum and 0xFF).toByte()

        // Copy DNS response payload
        System.arraycopy(dnsResp, 0, p, ihl + 8, respLen)
        return p
    }

    private fun extractDestPort(raw: ByteArray): Int {
        val ihl = (raw[0].toInt() and 0x0F) * 4
        if (raw.size < ihl + 4) return -1
        return ((raw[ihl + 2].toInt() and 0xFF) shl 8) or (raw[ihl + 3].toInt() and 0xFF)
    }

    private fun extractProtocol(raw: ByteArray): Int =
        if (raw.size >= 10) raw[9].toInt() and 0xFF else -1

    private fun extractTcpPayload(raw: ByteArray, len: Int): ByteArray? {
        val ihl = (raw[0].toInt() and 0x0F) * 4
        // Byte ihl+12, the TCP data offset, must lie inside the packet.
        if (len < ihl + 13) return null
        val dataStart = ihl + ((raw[ihl + 12].toInt() shr 4) and 0x0F) * 4
        if (len <= dataStart) return null
        return raw.copyOfRange(dataStart, len)
    }

    private fun extractUdpPayload(raw: ByteArray, len: Int): ByteArray? {
        val dataStart = (raw[0].toInt() and 0x0F) * 4 + 8
        if (len <= dataStart) return null
        return raw.copyOfRange(dataStart, len)
    }

    /** UDP DNS — forward to DoH, inject response back to TUN FD. */
    private fun handleDns(packet: ByteArray, len: Int, shieldDns: String, output: FileOutputStream) {
        // The pump reuses one read buffer for the next packet. The query is copied before the
        // async DoH call so the reply is still built from this packet's addresses and ports.
        val query = packet.copyOf(len)
        val dnsPayload = extractUdpPayload(query, len) ?: return
        val store = DeviceStore.get(this)
        val dohHostname = store.dohHostname
        val token = store.deviceJwt
        val client = dohClient

        if (!dohHostname.isNullOrBlank() && !token.isNullOrBlank() && client != null) {
            scope.launch {
                try {
                    val endpoint = "https://$dohHostname/dns-query"
                    val dohReq = Request.Builder()
                        .url(endpoint)
                        .header("Accept", "application/dns-message")
                        .header("Authorization", "Bearer $token")
                        .post(dnsPayload.toRequestBody("application/dns-message".toMediaType()))
                        .build()

                    client.newCall(dohReq).execute().use { resp ->
                        if (!resp.isSuccessful) {
                            AppLogger.warn("VpnService", "DoH HTTP ${resp.code}")
                        } else {
                            val bytes = resp.body?.bytes()
                            if (bytes != null) {
                                val reply = buildDnsReply(query, bytes, bytes.size)
                                if (reply != null) {
                                    try { output.write(reply) } catch (_: Throwable) {}
                                }
                            }
                        }
                    }
                } catch (t: Throwable) {
                    AppLogger.warn("VpnService", "DoH forward failed", t)
                }
            }
        }
    }

    /** TCP 443: drop the packet if its SNI is blocked by the video filter, else write it back. */
    private fun handleHttps(packet: ByteArray, len: Int, output: FileOutputStream) {
        val pktPayload = extractTcpPayload(packet, len)
        if (pktPayload == null) {
            try { output.write(packet, 0, len) } catch (_: Throwable) {}
            return
        }
        if (pktPayload.size < 5) {
            try { output.write(packet, 0, len) } catch (_: Throwable) {}
            return
        }
        val sniBuf = ByteBuffer.wrap(pktPayload)
        val serverName = SniParser.extractServerName(sniBuf, pktPayload.size)
        if (serverName != null && VideoSniFilter.isBlocked(serverName)) {
            AppLogger.debug("VpnService", "SNI_VIDEO_FILTER: blocked $serverName")
            return
        }
        try { output.write(packet, 0, len) } catch (_: Throwable) {}
    }

    /**
     * Reads packets from the tun. In blackhole mode every IPv4 TCP packet is
     * answered with a RST and everything else is dropped. In filter mode DNS over
     * UDP is forwarded to DoH, HTTPS goes through the SNI filter when enabled,
     * other TCP is reset and other UDP is dropped.
     */
    private suspend fun pumpLoop(shieldDns: String, blackhole: Boolean) {
        val fd = tun ?: return
        val input = FileInputStream(fd.fileDescriptor)
        val output = FileOutputStream(fd.fileDescriptor)
        val buf = ByteBuffer.allocate(MTU)
        while (scope.isActive) {
            (buf as Buffer).clear()
            val n = try {
                input.read(buf.array(), 0, MTU)
            } catch (t: Throwable) {
                AppLogger.warn("VpnService", "tun read failed", t)
                break
            }
            if (n < 0) { AppLogger.warn("VpnService", "tun closed (read=$n), pump stopped"); break }
            // Non-blocking tun: back off briefly when nothing was read.
            if (n <= 4) { if (n == 0) delay(20); continue }
            if (blackhole) {
                val pkt = buf.array()
                // In blackhole mode, IPv6 and all non-TCP packets fall through and are dropped.
                if ((pkt[0].toInt() ushr 4) == 4 && extractProtocol(pkt) == PROTO_TCP) {
                    buildTcpReset(pkt, n)?.let { try { output.write(it) } catch (_: Throwable) {} }
                }
                continue
            }

            // Both fields are read from the whole buffer, not just the first n bytes.
            val proto = extractProtocol(buf.array())
            val port = extractDestPort(buf.array())

            if (proto == PROTO_UDP && port == PORT_DNS) {
                handleDns(buf.array(), n, shieldDns, output)
                continue
            }

            if (proto == PROTO_TCP && port == PORT_HTTPS && sniFilterEnabled) {
                handleHttps(buf.array(), n, output)
                continue
            }

            // Everything else — just TCP RST (simplest enforcement)
            if (proto == PROTO_TCP) {
                val rst = buildTcpReset(buf.array(), n)
                if (rst != null) {
                    try { output.write(rst) } catch (_: Throwable) {}
                }
            }

            // UDP other — drop silently (timeout on client)
        }
    }

    private fun startTun() {
        // Only one start at a time.
        if (starting) return
        starting = true
        scope.launch {
            try {
                establishTun()
            } finally {
                // Cleared in finally, so a failed establish does not block later starts.
                starting = false
            }
            // The wanted mode may have changed while the tun was being established.
            if (tun != null && tunBlackhole != blackholeMode) {
                try { applyDesiredMode() } catch (_: Throwable) {}
            }
        }
    }

    private fun stopTun() {
        // The pump is cancelled before the descriptor closes, so its read fails and the loop ends.
        pumpJob?.cancel(); pumpJob = null
        try { tun?.close() } catch (_: Throwable) {}
        tun = null
        tunBlackhole = null
    }

    override fun onDestroy() {
        stopTun()
        // The tun is closed before the scope is cancelled, so the pump sees a closed descriptor.
        scope.cancel()
        super.onDestroy()
    }

}
