/*
 * Checks how FeedUploader and CapReporter move queued data to the server. Outbox rows of the kinds
 * "event", "install" and "tamper" are sent on a tick, together with installs and app usage read
 * from the device, and removed once accepted. A failed send leaves rows queued for the next tick.
 * Repeated cap reports within one local day queue a single row, and an unpaired device queues
 * nothing. A renewed token returned by the server is adopted into DeviceStore.
 */
package ai.shield.child

import ai.shield.child.admin.DeviceAdminReceiver
import ai.shield.child.data.FeedUploader
import ai.shield.child.data.Outbox
import ai.shield.child.stubs.BackendStandIn
import android.app.Application
import android.content.Intent
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import policy.CapReporter

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshDevice()
    }

    @Test
    fun tickUploadsQueuedEventsInstallsAndUsageAndKeepsARenewedToken() = runBlocking {
        BackendStandIn().use { backend ->
            val store = pair(app, backend.baseUrl)
            // Noon in the family zone keeps the minutes of use inside today.
            store.familyTimezone = noonZone()
            installApp(app, "com.example.game", "Game")
            // Use from three minutes ago until just now counts as 2 whole minutes, compared below
            // as 120 seconds.
            val minutes = useApp(app, "com.example.game", 3)
            Outbox.add(app, "event", "t", """{"type":"APP_OPENED","occurredAt":"t","childId":"child-1","payload":{}}""")
            // The server returns a token for the same subject with a new salt, which the device
            // must adopt and flag as unsynced.
            backend.renewedToken = jwt("device-1", "renewed")

            FeedUploader.tick(app)
            assertEquals("APP_OPENED", backend.events.single().type)
            assertEquals(listOf("com.example.game" to "installed"), backend.installs.map { it.packageName to it.action })
            assertEquals(
                listOf("com.example.game" to minutes * 60L),
                backend.usage.single().items.map { it.packageName to it.foregroundSeconds },
            )
            assertEquals(jwt("device-1", "renewed"), store.deviceJwt)
            assertTrue(store.renewedTokenUnsynced)
            assertEquals(0, Outbox.size(app, "event") + Outbox.size(app, "install"))

            FeedUploader.tick(app) // nothing new: the same usage is not sent again
            assertEquals(1, backend.usage.size)
            // Installs already reported are not sent again either.
            assertEquals(1, backend.installs.size)
        }
    }

    @Test
    fun tamperReportReachesTheServerAndLeavesTheQueue() {
        BackendStandIn().use { backend ->
            pair(app, backend.baseUrl)
            // The null-valued entry is dropped from the payload that reaches the server.
            FeedUploader.reportTamper(app, "VPN_KILLED", mapOf("reason" to "revoked", "none" to null))
            assertTrue(waitUntil { backend.events.isNotEmpty() })
            val event = backend.events.single()
            assertEquals("VPN_KILLED", event.type)
            assertEquals("child-1", event.childId)
            assertEquals(mapOf("reason" to "revoked"), event.payload)
            // The queue row is removed after the send, so background work is awaited before
            // counting.
            awaitBackground()
            assertEquals(0, Outbox.size(app, "tamper"))
        }
    }

    @Test
    fun aFailedSendStaysQueuedForTheNextTick() = runBlocking {
        val down = MockWebServer().apply {
            // Each request gets 503 until four have been served, so sending the tamper report
            // fails.
            repeat(4) { enqueue(MockResponse().setResponseCode(503)) }
            start()
        }
        pair(app, down.url("/api/v1/").toString())
        // Losing device admin queues a tamper report; its send fails here, so one row remains.
        DeviceAdminReceiver().onDisabled(app, Intent())
        awaitBackground()
        assertEquals(1, Outbox.size(app, "tamper"))
        down.shutdown()
        BackendStandIn().use { backend ->
            pair(app, backend.baseUrl)
            FeedUploader.tick(app)
            // The next tick, against a working server, delivers the queued report and empties the
            // queue.
            assertEquals(listOf("DEVICE_ADMIN_REVOKED"), backend.events.map { it.type })
            assertEquals(0, Outbox.size(app, "tamper"))
        }
    }

    @Test
    fun capReachedIsReportedOncePerDay() {
        pair(app, "http://127.0.0.1:9/api/v1/")
        val zone = ZoneId.of("UTC")
        val day = 1_700_000_000_000L
        CapReporter.report(app, "APP_CAP_REACHED", day, zone)
        // Sixty seconds later is the same UTC day, so no second row is queued.
        CapReporter.report(app, "APP_CAP_REACHED", day + 60_000, zone)
        assertEquals(1, Outbox.size(app, "tamper"))
        // A day later is a new local day, so the report is queued again.
        CapReporter.report(app, "APP_CAP_REACHED", day + 86_400_000L, zone)
        assertEquals(2, Outbox.size(app, "tamper"))
    }

    @Test
    fun unpairedDeviceQueuesNothing() {
        FeedUploader.reportTamper(app, "VPN_KILLED")
        assertEquals(0, Outbox.size(app, "tamper"))
    }
}
