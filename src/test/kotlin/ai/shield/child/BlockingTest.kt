/*
 * Exercises blocking end to end. An accessibility event for a capped app launches the block
 * screen, and the foreground service reacts to accessibility being off and then on. The
 * evaluator's order of rules is checked for settings, bedtime, the own app and protection state,
 * and per-app caps are checked against used minutes. Policies are cached directly before each
 * decision. Time-based rules run in UTC so that the hhmm strings line up with the family zone.
 */
package ai.shield.child

import ai.shield.child.data.DeviceStore
import ai.shield.child.rn.ShieldChildPackage
import ai.shield.child.service.ShieldAccessibilityService
import ai.shield.child.service.ShieldForegroundService
import ai.shield.child.stubs.AndroidHost
import ai.shield.child.stubs.BackendStandIn
import ai.shield.child.ui.BlockActivity
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import policy.BlockEvaluator
import policy.BlockPolicy.Decision
import policy.PolicySnapshot

@RunWith(RobolectricTestRunner::class)
class BlockingTest {
    private lateinit var app: Application
    /**
     * Taken once when the test instance is built; every policy and window in a test is relative to
     * it.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        app = freshDevice()
    }

    /** A paired device with protection on, in UTC. */
    private fun protectedDevice(): DeviceStore = pair(app, "http://127.0.0.1:9/api/v1/").apply {
        familyTimezone = "UTC"
        a11yState = "on"
        usageAccessState = "on"
    }

    /**
     * Formats in UTC to match the family zone that protectedDevice sets, so bedtime bounds are
     * read in the same zone.
     */
    private fun hhmm(millis: Long) = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC))

    /**
     * Consumes the next started activity, so each call sees a later launch.
     */
    private fun blockScreen(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun accessibilityEventForABlockedAppOpensTheBlockScreen() {
        protectedDevice()
        installApp(app, "com.example.chat", "Chat")
        // A zero-minute cap with this flag set is reported as app_limit rather than app_cap.
        cachePolicy(app, PolicySnapshot(fetchedAtMillis = now, appLimits = listOf(PolicySnapshot.AppCap("com.example.chat", "Chat", 0, true))))
        val service = Robolectric.buildService(ShieldAccessibilityService::class.java).create().get()
        service.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                packageName = "com.example.chat"
                className = "com.example.chat.Main"
            },
        )
        val screen = blockScreen()!!
        assertEquals(BlockActivity::class.java.name, screen.component!!.className)
        assertEquals("app_limit", screen.getStringExtra("shield.block.reason"))
        assertEquals("Chat", screen.getStringExtra("shield.block.label"))
    }

    @Test
    fun foregroundServiceBlocksWhileAccessibilityIsOffAndRechecksOnSettingChange() {
        BackendStandIn().use { backend ->
            pair(app, backend.baseUrl)
            installApp(app, "com.example.game")
            // Records a foreground move for the game one minute before now.
            shadowOf(app.getSystemService(UsageStatsManager::class.java))
                .addEvent("com.example.game", now - 60_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
            val js = ReactApplicationContext(app)
            val module = ShieldChildPackage().createNativeModules(js).single() as ai.shield.child.rn.ShieldChildModule
            AndroidHost.startWorkManager()
            val host = AndroidHost(app)
            // Accessibility was never enabled, so the service's first check finds it off.
            module.start(PromiseImpl())
            val services = host.deliver()
            assertTrue(ShieldForegroundService::class.java.name in services)
            assertTrue(waitUntil { shadowOf(app).peekNextStartedActivity() != null })
            val screen = blockScreen()!!
            assertEquals("protection_off", screen.getStringExtra("shield.block.reason"))
            assertEquals("accessibility", screen.getStringExtra("shield.block.detail"))

            setAccessibility(app, true)
            // The change notification on the accessibility setting makes the service recheck, and
            // the test then waits up to three seconds for the stored state.
            app.contentResolver.notifyChange(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), null)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(waitUntil(3_000) { DeviceStore.get(app).a11yState == "on" })

            module.stop(PromiseImpl())
            // After stop, the host no longer delivers the service and its running flag is cleared.
            assertTrue(ShieldForegroundService::class.java.name !in host.deliver())
            assertTrue(!ShieldForegroundService.running)
            host.shutdown()
            awaitBackground()
        }
    }

    @Test
    fun evaluatorCascade() {
        val store = protectedDevice()
        installApp(app, "com.example.game")
        // Bedtime runs from an hour before now to an hour after, so now falls inside it.
        val bedtime = PolicySnapshot(fetchedAtMillis = now, bedtimeStart = hhmm(now - 3_600_000), bedtimeEnd = hhmm(now + 3_600_000))
        cachePolicy(app, bedtime)

        // A Force stop title in Settings matches the protection-screen rule, which comes ahead of
        // the bedtime detail.
        assertEquals(Decision(true, "settings_locked", "protection_screen"),
            BlockEvaluator.decide(app, "com.android.settings", "com.android.settings.SubSettings", "Force stop?"))
        assertEquals(Decision(true, "settings_locked", "bedtime"), BlockEvaluator.decide(app, "com.android.settings", null))
        assertEquals(Decision(true, "bedtime"), BlockEvaluator.decide(app, "com.example.game", null))
        // The app's own package stays allowed even at bedtime.
        assertEquals(Decision.allowed(), BlockEvaluator.decide(app, app.packageName, null))

        // A ten-minute settings unlock opens Settings despite bedtime.
        store.settingsUnlockUntil = now + 600_000
        assertEquals(Decision.allowed(), BlockEvaluator.decide(app, "com.android.settings", null))

        store.a11yState = "off"
        // Protection being off outranks bedtime for other apps, and it also lifts every settings
        // lock.
        assertEquals(Decision(true, "protection_off", "accessibility"), BlockEvaluator.decide(app, "com.example.game", null))
        assertNull(BlockEvaluator.decide(app, "com.android.settings", null, "Force stop?").reason) // protection off: settings open
    }

    @Test
    fun appCapBlocksOnceTheMinutesAreUsed() {
        // Replaces the UTC zone that protectedDevice set with the zone from noonZone.
        protectedDevice().familyTimezone = noonZone()
        installApp(app, "com.example.game")
        val used = useApp(app, "com.example.game", 10)
        // With one minute of headroom the app is allowed, while a cap equal to the used minutes
        // blocks it.
        cachePolicy(app, PolicySnapshot(fetchedAtMillis = now, appLimits = listOf(PolicySnapshot.AppCap("com.example.game", null, used + 1, false))))
        assertEquals(Decision.allowed(), BlockEvaluator.decide(app, "com.example.game", null))
        freshDevice() // past the evaluator's 15-second usage cache
        cachePolicy(app, PolicySnapshot(fetchedAtMillis = now, appLimits = listOf(PolicySnapshot.AppCap("com.example.game", null, used, false))))
        assertEquals(Decision(true, "app_cap"), BlockEvaluator.decide(app, "com.example.game", null))

        setUsageAccess(app, false) // an unreadable usage snapshot blocks capped apps
        freshDevice()
        protectedDevice()
        // Even with a 60-minute cap, the app is blocked once usage access is off.
        cachePolicy(app, PolicySnapshot(fetchedAtMillis = now, appLimits = listOf(PolicySnapshot.AppCap("com.example.game", null, 60, false))))
        assertEquals(Decision(true, "usage_access_off"), BlockEvaluator.decide(app, "com.example.game", null))
    }
}
