/*
 * Checks that protection states are recorded in the device store, with tamper events for turns to
 * off. Also checks that trusted time keeps a persisted floor that survives restarts and follows
 * elapsed time once an offset is set.
 */
package ai.shield.child

import ai.shield.child.data.DeviceStore
import ai.shield.child.data.Outbox
import ai.shield.child.api.DeviceEvent
import android.app.Application
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import policy.ProtectionChecker
import policy.TrustedClock
import policy.TrustedTimeGuard

/** The protection check and trusted time, both kept in the device store. */
@RunWith(RobolectricTestRunner::class)
class ProtectionTimeTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshDevice()
    }

    private fun reported(): List<String> {
        // Decodes each tamper payload with Moshi's reflective Kotlin adapter and keeps its event
        // type, oldest first, at most ten.
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(DeviceEvent::class.java)
        return Outbox.oldest(app, "tamper", 10).map { adapter.fromJson(it.payload)!!.type }
    }

    @Test
    fun recordsProtectionAndReportsEachTurnToOffOnce() {
        val store = pair(app, "http://127.0.0.1:9/api/v1/")
        setAccessibility(app, false)
        setUsageAccess(app, true)
        ProtectionChecker.checkProtection(app)
        assertEquals("off", store.a11yState) // never on: nothing to report
        assertEquals("on", store.usageAccessState)
        assertEquals(emptyList<String>(), reported())

        setAccessibility(app, true)
        // Turning accessibility on first makes its later turn to off reportable.
        ProtectionChecker.checkProtection(app)
        setAccessibility(app, false)
        setUsageAccess(app, false)
        ProtectionChecker.checkProtection(app)
        // A second check with nothing changed adds no events, so each turn is reported once.
        ProtectionChecker.checkProtection(app)
        assertEquals(listOf("ACCESSIBILITY_DISABLED", "USAGE_ACCESS_REVOKED"), reported())
    }

    @Test
    fun trustedTimeNeverRunsBackwardsAcrossRestarts() {
        val store = DeviceStore.get(app)
        val ahead = System.currentTimeMillis() + 3_600_000L
        TrustedTimeGuard.applyOffset(app, ahead) // the server's clock is an hour ahead of the device's
        assertTrue(store.trustedFloorMillis >= ahead)
        restartTrustedTime() // a new process: only the persisted floor is left
        assertTrue(TrustedTimeGuard.currentTime(app) >= ahead)
    }

    @Test
    fun clockKeepsItsFloorUntilAnchoredThenFollowsElapsedTime() {
        var wall = 5_000L
        var elapsed = 100L
        // Wall time and elapsed time are injected as lambdas, so the test moves them by hand.
        val clock = TrustedClock({ wall }, { elapsed })
        clock.initFloor(9_000L)
        assertEquals(9_000L, clock.now()) // a rolled-back wall clock is held at the floor
        wall = 12_000L
        assertEquals(12_000L, clock.now())
        // setOffset makes now read 1_000_000 at elapsed 100. After 250 ms of elapsed time it reads
        // 1_000_250, even with the wall clock at 0.
        clock.setOffset(1_000_000L)
        elapsed += 250
        wall = 0L
        assertEquals(1_000_250L, clock.now())
    }
}
