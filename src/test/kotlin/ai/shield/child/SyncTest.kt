/*
 * Checks the paths by which a paired device syncs with its server. PolicyFetcher.refreshPolicy
 * merges each policy part into PolicyCache, PolicyPoller probes the policy version and refreshes
 * on a change, and HeartbeatWorker applies server settings and time. Some tests use BackendStandIn
 * as a full server. Others build a MockWebServer that answers chosen paths with given bodies or
 * status codes, so that partial failures, absent endpoints and auth rejections can be forced. Auth
 * failures (401, 403) must set needsRepair on DeviceStore, while the cached policy keeps its
 * earlier values.
 */
package ai.shield.child

import ai.shield.child.data.DeviceStore
import ai.shield.child.push.PolicyPoll
import ai.shield.child.push.PolicyPoller
import ai.shield.child.service.HeartbeatWorker
import ai.shield.child.stubs.BackendStandIn
import android.app.Application
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import policy.PolicyCache
import policy.PolicyFetcher
import policy.PolicySnapshot
import policy.TrustedTimeGuard

/** Policy fetch, policy poll and heartbeat against a server. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshDevice()
    }

    /** A server answering each path (below /api/v1/) with what [answers] gives, 404 for the rest. */
    private fun server(answers: Map<String, () -> MockResponse>) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Paths arrive with the /api/v1/ prefix that pair sets as the base URL; stripping it
            // lets the maps use keys like "device/policy", and any unmapped path gets 404.
            override fun dispatch(request: RecordedRequest) =
                answers[request.path!!.removePrefix("/api/v1/")]?.invoke() ?: MockResponse().setResponseCode(404)
        }
        start()
    }

    /**
     * Returns a factory rather than a response, so every request gets a fresh MockResponse with
     * the same body.
     */
    private fun body(json: String) = { MockResponse().setBody(json) }

    private fun code(c: Int) = { MockResponse().setResponseCode(c) }

    @Test
    fun refreshPullsEveryPartIntoTheCache() = runBlocking {
        BackendStandIn().use { backend ->
            pair(app, backend.baseUrl)
            PolicyFetcher.refreshPolicy(app)
            val p = PolicyCache.loadPolicy(app)!!
            assertEquals(120, p.dailyMinutes)
            assertEquals("21:00", p.bedtimeStart)
            assertEquals(PolicySnapshot.AppCap("com.example.game", "Game", 30, false), p.appLimits[0])
            assertEquals(listOf("com.example.school"), p.allowlist)
            assertEquals(listOf(1, 2, 3, 4, 5), p.schoolHours.single().days)
            assertNull(p.focus)
            // A positive fetchedAtMillis shows the refresh stamped the snapshot it wrote.
            assertTrue(p.fetchedAtMillis > 0)
        }
    }

    @Test
    fun failedPartsKeepTheirLastValuesAndAuthFailuresRaiseRepair() = runBlocking {
        // The allowlist here must survive the failed parts, while dailyMinutes of 5 is replaced by
        // the 60 served below.
        cachePolicy(app, PolicySnapshot(allowlist = listOf("kept"), dailyMinutes = 5))
        // app-limits fails with 503 and allowlist has no route (404), so both keep their last
        // values; the other parts succeed.
        val s = server(
            mapOf(
                "device/policy" to body("""{"dailyScreenTimeMinutes":60,"bedtimeStart":"22:00"}"""),
                "device/app-limits" to code(503),
                "device/school-hours" to body("[]"),
                "device/focus-session" to
                    body("""{"mode":"EXAM","startsAt":"2026-01-01T08:00:00Z","endsAt":"2026-01-01T09:00:00Z"}"""),
            ),
        )
        val store = pair(app, s.url("/api/v1/").toString())
        PolicyFetcher.refreshPolicy(app)
        var p = PolicyCache.loadPolicy(app)!!
        assertEquals(60, p.dailyMinutes)
        assertNull(p.bedtimeStart) // a bedtime without its end is dropped
        assertEquals(listOf("kept"), p.allowlist)
        assertEquals(true, p.focus!!.exam)
        // Neither a 503 nor a 404 is an auth failure, so no repair is raised.
        assertEquals(false, store.needsRepair)
        s.shutdown()

        // Every policy part answers 401, the case that must raise needsRepair.
        val denied = server(listOf("policy", "app-limits", "allowlist", "school-hours", "focus-session").associate { "device/$it" to code(401) })
        pair(app, denied.url("/api/v1/").toString())
        PolicyFetcher.refreshPolicy(app)
        assertEquals(true, store.needsRepair)
        // A refresh that fails on every part leaves the snapshot from the first refresh untouched.
        assertEquals(p, PolicyCache.loadPolicy(app))
        denied.shutdown()
    }

    @Test
    fun probeResultsAndRepair() = runBlocking {
        val s = server(mapOf("device/policy-version" to body("""{"version":4}""")))
        pair(app, s.url("/api/v1/").toString())
        // A version body parses to Version(4).
        assertEquals(PolicyPoll.Result.Version(4), PolicyPoller.pollOnce(app))
        s.shutdown()
        val absent = server(emptyMap())
        pair(app, absent.url("/api/v1/").toString())
        // A 404 from a server with no routes means the endpoint is absent, reported as Absent
        // rather than Failure.
        assertEquals(PolicyPoll.Result.Absent, PolicyPoller.pollOnce(app))
        absent.shutdown()
        val denied = server(mapOf("device/policy-version" to code(403)))
        val store = pair(app, denied.url("/api/v1/").toString())
        // A 403 counts as an auth failure: Failure is returned and needsRepair is set.
        assertEquals(PolicyPoll.Result.Failure, PolicyPoller.pollOnce(app))
        assertEquals(true, store.needsRepair)
        denied.shutdown()
    }

    @Test
    fun pollerRefreshesOncePerNewVersion() {
        BackendStandIn().use { backend ->
            val store = pair(app, backend.baseUrl)
            withPoller(app) {
                // The first probe finds version 1 and refreshes once, so both the seen and the
                // applied versions reach 1.
                assertTrue(waitUntil { store.serverPolicyVersion == 1L && store.policyVersion == 1L })
                // probeAfterKick backdates the last poll so that the kick gets past the one-minute
                // floor between polls.
                assertTrue(probeAfterKick(store, PolicyPoller::kick))
                // Leaves time for a refresh that must not happen, since the version did not
                // change.
                Thread.sleep(200)
                assertEquals(1L, store.policyVersion)
                // Changing the family on the server must raise its version to 2, which the next
                // kicked probe sees and applies once.
                backend.family = backend.family.copy(parentCode = "135790")
                assertTrue(probeAfterKick(store, PolicyPoller::kick))
                assertTrue(waitUntil { store.serverPolicyVersion == 2L && store.policyVersion == 2L })
            }
        }
    }

    @Test
    fun heartbeatAppliesServerTimeZoneAndDohThenFetchesPolicy() = runBlocking {
        BackendStandIn().use { backend ->
            val dayAhead = System.currentTimeMillis() + 86_400_000L
            // The backend reports a time a day ahead, so trusted time must follow the server clock
            // and not the device clock.
            backend.clock = { dayAhead }
            val store = pair(app, backend.baseUrl)
            HeartbeatWorker.runOnce(app)
            assertEquals("Europe/Sofia", store.familyTimezone)
            assertEquals("localhost", store.dohHostname)
            assertTrue(store.lastHeartbeatAt != null)
            // Trusted time is anchored to the server's day-ahead clock; the 0..60_000 range allows
            // for the time spent since then.
            assertTrue(TrustedTimeGuard.currentTime(app) - dayAhead in 0..60_000)
            // 120 daily minutes is the policy BackendStandIn serves, so the heartbeat also ran a
            // policy fetch.
            assertEquals(120, PolicyCache.loadPolicy(app)!!.dailyMinutes)
            assertEquals(1, backend.heartbeats.size)
        }
    }

    @Test
    fun heartbeatRejectedForAuthRaisesRepair() = runBlocking {
        val s = server(mapOf("device/heartbeat" to code(401)))
        val store = pair(app, s.url("/api/v1/").toString())
        HeartbeatWorker.runOnce(app)
        assertEquals(true, store.needsRepair)
        // A rejected heartbeat records no heartbeat time.
        assertNull(store.lastHeartbeatAt)
        s.shutdown()
    }
}
