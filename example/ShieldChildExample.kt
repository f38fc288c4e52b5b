// The start: plays React Native's part for the module (the JS calls, in the order an app makes them) and
// Android's part that Robolectric leaves out, against the backend stand-in on 127.0.0.1 and the DoH stand-in
// on 127.0.0.1:443 (run as root), and writes into the VPN's tun what an app on the device would send.
// Run: mvn test -Dtest=ShieldChildExample
import ai.shield.child.data.DeviceStore
import ai.shield.child.rn.ShieldChildModule
import ai.shield.child.rn.ShieldChildPackage
import ai.shield.child.stubs.BackendStandIn
import ai.shield.child.stubs.DohStandIn
import ai.shield.child.stubs.AndroidHost
import ai.shield.child.stubs.ShadowVpnBuilder
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import policy.PolicyCache

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ShieldChildExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        AndroidHost.startWorkManager()
        ShadowVpnService.setPrepareResult(null) // the child has granted VPN consent
        // The host app initialises Firebase from its own config; these plain options stand for it.
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("family").build())
        BackendStandIn().use { backend -> DohStandIn().use {
            val host = AndroidHost(app)
            host.goOnline()
            val js = ReactApplicationContext(app)
            val module = ShieldChildPackage().createNativeModules(js).single() as ShieldChildModule

            fun call(name: String, block: (Promise) -> Unit) {
                val promise = PromiseImpl()
                block(promise)
                val value = promise.value.let { if (it is WritableMap) it.toHashMap().toSortedMap() else it }
                println("$name -> ${promise.errorCode?.let { "rejected $it" } ?: "resolved $value"}")
            }

            val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"device-1"}""".toByteArray())
            call("saveIdentity") { module.saveIdentity("child-1", "family-1", backend.family.dohHostname, backend.baseUrl, it) }
            call("enroll") { module.enroll("eyJhbGciOiJub25lIn0.$payload.", "Mia", it) }
            call("start") { module.start(it) }
            host.deliver()
            val deadline = System.currentTimeMillis() + 20_000
            val store = DeviceStore.get(app)
            while (System.currentTimeMillis() < deadline &&
                (store.lastHeartbeatAt == null || PolicyCache.loadPolicy(app) == null || js.emittedEvents.isEmpty())
            ) {
                Thread.sleep(100)
                host.deliver()
            }
            Thread.sleep(1_000) // the VPN takes the fetched policy's mode
            println("running services: ${host.deliver().keys.map { it.substringAfterLast('.') }}")
            call("getStatus") { module.getStatus(it) }
            // An app on the device asks DNS for a name in the DoH host's table, then opens a TCP connection.
            val tun = ShadowVpnBuilder.tun
            tun?.write(ShadowVpnBuilder.dnsQuery("school.example.org", byteArrayOf(8, 8, 8, 8), 40000))
            val answer = tun?.read(5_000)?.let { if (it[35].toInt() == 1) InetAddress.getByAddress(it.takeLast(4).toByteArray()).hostAddress else "rcode ${it[31].toInt() and 0x0F}" }
            println("tun: DNS school.example.org -> ${answer ?: "no answer"}")
            tun?.write(ShadowVpnBuilder.tcpSyn(byteArrayOf(9, 9, 9, 9), 853, 1000))
            val reset = tun?.read(5_000)?.takeIf { it[33].toInt() and 0x04 != 0 }?.let { "reset, ack ${ByteBuffer.wrap(it).getInt(28)}" }
            println("tun: TCP SYN to 9.9.9.9:853 seq 1000 -> ${reset ?: "no answer"}")
            call("getEnforcementState") { module.getEnforcementState(it) }
            call("kickPolicyPoll") { module.kickPolicyPoll(it) }
            call("stop") { module.stop(it) }
            println("running services after stop: ${host.deliver().keys.map { it.substringAfterLast('.') }}")
            host.shutdown()
            js.emittedEvents.forEach { (name, data) -> println("event $name -> $data") }
        } }
    }
}
