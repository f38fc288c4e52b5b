// Stand-in for the parent's backend, which cannot be had here: a small HTTP server on 127.0.0.1 (okhttp's
// mockwebserver with a dispatcher) that answers every ShieldApi call from its own state. The family's policy
// parts come from family.json beside this file or from its caller, and the policy version moves when they
// change; it checks the parent's code, keeps push tokens per subject and everything the device posts, and
// answers heartbeats with its own clock, the family's zone and DoH host.
package ai.shield.child.stubs

import ai.shield.child.api.AppInstallsRequest
import ai.shield.child.api.AppUsageRequest
import ai.shield.child.api.DeviceAllowlistEntry
import ai.shield.child.api.DeviceAppLimit
import ai.shield.child.api.DeviceEvent
import ai.shield.child.api.DeviceFocusSession
import ai.shield.child.api.DevicePolicy
import ai.shield.child.api.DeviceSchoolHours
import ai.shield.child.api.EventBatchRequest
import ai.shield.child.api.HeartbeatRequest
import ai.shield.child.api.InstallItem
import ai.shield.child.api.OverrideCodeRequest
import ai.shield.child.api.PushTokenRequest
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.Closeable
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BackendStandIn(family: Family = load(File("stubs/backend/family.json"))) : Closeable {

    @JsonClass(generateAdapter = true)
    data class Family(
        val policy: DevicePolicy = DevicePolicy(),
        val appLimits: List<DeviceAppLimit> = emptyList(),
        val allowlist: List<DeviceAllowlistEntry> = emptyList(),
        val schoolHours: List<DeviceSchoolHours> = emptyList(),
        val focusSession: DeviceFocusSession? = null,
        val parentCode: String = "",
        val familyTimezone: String = "UTC",
        val dohHostname: String = "localhost",
        val dnsRecords: Map<String, String> = emptyMap(),
    )

    /** The family's settings; a new value moves the policy version. */
    @Volatile
    var family: Family = family
        set(value) {
            field = value
            policyVersion++
        }

    @Volatile
    var policyVersion = 1L
        private set

    /** The server's clock, which heartbeat replies carry. */
    @Volatile
    var clock: () -> Long = System::currentTimeMillis

    /** A token the next event batch reply hands the device, as a backend renewing it would. */
    @Volatile
    var renewedToken: String? = null

    val pushTokens = ConcurrentHashMap<String, String>()
    val events = CopyOnWriteArrayList<DeviceEvent>()
    val usage = CopyOnWriteArrayList<AppUsageRequest>()
    val installs = CopyOnWriteArrayList<InstallItem>()
    val heartbeats = CopyOnWriteArrayList<HeartbeatRequest>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The API base URL to give the device. */
    val baseUrl: String = server.url("/api/v1/").toString()

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization")?.startsWith("Bearer ") != true) return MockResponse().setResponseCode(401)
        val path = request.requestUrl!!.encodedPath.removePrefix("/api/v1/")
        val body = request.body.readUtf8()
        val f = family
        return when ("${request.method} $path") {
            "GET device/policy-version" -> json(mapOf("version" to policyVersion))
            "GET device/policy" -> json(f.policy)
            "GET device/app-limits" -> json(f.appLimits)
            "GET device/allowlist" -> json(f.allowlist)
            "GET device/school-hours" -> json(f.schoolHours)
            "GET device/focus-session" -> f.focusSession?.let { json(it) } ?: MockResponse().setResponseCode(204)
            "POST device/override-code/verify" ->
                MockResponse().setResponseCode(if (read<OverrideCodeRequest>(body).code == f.parentCode) 204 else 403)
            "POST device/heartbeat" -> {
                heartbeats += read<HeartbeatRequest>(body)
                json(
                    mapOf(
                        "dohHostname" to f.dohHostname,
                        "serverNowEpochMillis" to clock(),
                        "familyTimezone" to f.familyTimezone,
                    ),
                )
            }
            "POST device/events" -> {
                val batch = read<EventBatchRequest>(body).events
                events += batch
                json(mapOf("accepted" to batch.size, "rejected" to 0, "total" to batch.size, "deviceToken" to renewedToken))
            }
            "POST device/app-usage" -> {
                val report = read<AppUsageRequest>(body)
                usage += report
                json(mapOf("accepted" to report.items.size))
            }
            "POST device/app-installs" -> {
                val items = read<AppInstallsRequest>(body).items
                installs += items
                json(mapOf("accepted" to items.size))
            }
            else -> {
                val subject = Regex("device/([^/]+)/push-token").matchEntire(path)?.groupValues?.get(1)
                if (request.method == "POST" && subject != null) {
                    pushTokens[subject] = read<PushTokenRequest>(body).token
                    MockResponse().setResponseCode(204)
                } else {
                    MockResponse().setResponseCode(404)
                }
            }
        }
    }

    private fun json(value: Any): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(moshi.adapter(Any::class.java).toJson(value))

    private inline fun <reified T> read(body: String): T = moshi.adapter(T::class.java).fromJson(body)!!

    override fun close() = server.shutdown()

    companion object {
        private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

        fun load(file: File): Family = moshi.adapter(Family::class.java).fromJson(file.readText())!!
    }
}
