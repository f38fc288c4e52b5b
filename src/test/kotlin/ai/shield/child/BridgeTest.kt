/*
 * Tests the React Native bridge module the way JavaScript would call it. Each method gets a fresh
 * promise, and the test asserts its settled value or error code. Coverage runs from pairing and
 * service start and stop, through status, enforcement state, token hand-off and permission checks.
 * It continues with permission requests that share one pending slot, settings launches, poll
 * kicks, shared text and commands relayed as events. Store fields, outbox entries and system
 * shadows are set directly, so each result can be traced to its input.
 */
package ai.shield.child

import ai.shield.child.data.DeviceStore
import ai.shield.child.data.Outbox
import ai.shield.child.push.PolicyRefresh
import ai.shield.child.rn.ShieldChildModule
import ai.shield.child.rn.ShieldChildPackage
import ai.shield.child.service.ShieldForegroundService
import ai.shield.child.service.ShieldVpnService
import ai.shield.child.service.UsageStatsWorker
import ai.shield.child.stubs.AndroidHost
import ai.shield.child.stubs.BackendStandIn
import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import policy.PolicySnapshot

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var app: Application
    private lateinit var js: ReactApplicationContext
    private lateinit var module: ShieldChildModule

    @Before
    fun setUp() {
        app = freshDevice()
        js = ReactApplicationContext(app)
        // The package exposes exactly one native module, and single fails otherwise.
        module = ShieldChildPackage().createNativeModules(js).single() as ShieldChildModule
    }

    /**
     * Runs the bridge call with a new promise and returns that promise for inspection.
     */
    private fun call(block: (Promise) -> Unit): PromiseImpl = PromiseImpl().also(block)

    @Suppress("UNCHECKED_CAST")
    private fun map(p: PromiseImpl) = (p.value as WritableMap).toHashMap()

    @Test
    fun enrollAndSaveIdentityPairTheDevice() {
        assertEquals(false, map(call { module.getStatus(it) })["devicePaired"])
        call { module.saveIdentity("child-1", "family-1", " ", "http://127.0.0.1:9/api/v1", it) }
        call { module.enroll(jwt("device-1"), "Mia", it) }
        val store = DeviceStore.get(app)
        // The base URL is stored exactly as given.
        assertEquals("http://127.0.0.1:9/api/v1", store.apiBaseUrl)
        assertNull(store.dohHostname) // a blank hint is ignored
        assertTrue(store.pairingTimestamp > 0)
        assertEquals(true, map(call { module.getStatus(it) })["devicePaired"])
    }

    @Test
    fun startNeedsPairingThenStartsServicesAndWorkerAndStopEndsThem() {
        AndroidHost.startWorkManager()
        assertEquals("E_NOT_ENROLLED", call { module.start(it) }.errorCode)
        val backend = BackendStandIn() // the worker may run at once: give it a server
        pair(app, backend.baseUrl)
        assertTrue(call { module.start(it) }.settled)
        val started = shadowOf(app).allStartedServices.map { it.component!!.className }
        assertTrue(ShieldForegroundService::class.java.name in started)
        assertTrue(ShieldVpnService::class.java.name in started)
        val work = WorkManager.getInstance(app)
        val scheduled = work.getWorkInfosForUniqueWork(UsageStatsWorker.USAGE_WORK).get().single().state
        // The worker may already be running, so either state counts.
        assertTrue(scheduled == WorkInfo.State.ENQUEUED || scheduled == WorkInfo.State.RUNNING)
        // Cleared so that the started service checked after stop is the one stop sends.
        shadowOf(app).clearStartedServices()

        assertNull(call { module.stop(it) }.errorCode)
        assertEquals(ShieldForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The VPN service is stopped by sending it a stop action, not through stopService.
        assertEquals(ShieldVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork(UsageStatsWorker.USAGE_WORK).get().single().state)
        // Pauses before the backend closes, since the worker may have started against it.
        Thread.sleep(500)
        backend.close()
    }

    @Test
    fun getStatusReportsHeartbeatWindowAndBacklog() {
        val store = pair(app, "http://127.0.0.1:9/api/v1/")
        // A heartbeat one minute old counts as running, and one 31 minutes old does not.
        store.lastHeartbeatAt = Instant.now().minusSeconds(60).toString()
        store.serverPolicyVersion = 7
        Outbox.add(app, "tamper", "t", "{}")
        Outbox.add(app, "install", "t", "{}")
        var status = map(call { module.getStatus(it) })
        assertEquals(true, status["running"])
        // The policy version comes back as a double.
        assertEquals(7.0, status["lastPolicyVersion"])
        // Pending uploads count outbox entries of every kind: one tamper and one install give 2.
        assertEquals(2, status["pendingUploads"])
        assertEquals(false, status["pushAvailable"])
        // Push availability follows whether a Firebase app is initialized. Deleting it afterwards
        // keeps it out of the later status call.
        val firebase = FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1").build())
        assertEquals(true, map(call { module.getStatus(it) })["pushAvailable"])
        firebase.delete()
        store.lastHeartbeatAt = Instant.now().minusSeconds(31 * 60).toString()
        status = map(call { module.getStatus(it) })
        assertEquals(false, status["running"])
    }

    @Test
    fun getEnforcementStateEvaluatesCachedPolicyAgainstTodaysUsage() {
        pair(app, "http://127.0.0.1:9/api/v1/").familyTimezone = noonZone()
        installApp(app, "com.example.game")
        val used = useApp(app, "com.example.game", 20)
        val now = System.currentTimeMillis()
        // With 300 daily minutes the device is allowed overall, while the game, capped at exactly
        // its used minutes, is blocked.
        cachePolicy(app, PolicySnapshot(fetchedAtMillis = now, dailyMinutes = 300,
            appLimits = listOf(PolicySnapshot.AppCap("com.example.game", "Game", used, false))))
        val state = map(call { module.getEnforcementState(it) })
        assertEquals(true, state["allowed"])
        assertEquals(300, state["dailyLimitMinutes"])
        assertEquals(used, state["usedMinutes"])
        @Suppress("UNCHECKED_CAST")
        val game = (state["apps"] as List<Map<String, Any?>>).single()
        assertEquals(true, game["blocked"])
        assertEquals("app_cap", game["reason"])
    }

    @Test
    fun renewedTokenIsHandedOutOnce() {
        val store = pair(app, "http://127.0.0.1:9/api/v1/")
        // Marks the stored token as renewed and not yet synced, which is the state
        // takeRenewedDeviceToken hands out.
        store.deviceJwt = jwt("device-1", "renewed")
        store.renewedTokenUnsynced = true
        assertEquals(jwt("device-1", "renewed"), call { module.takeRenewedDeviceToken(it) }.value)
        assertNull(call { module.takeRenewedDeviceToken(it) }.value)
    }

    @Test
    fun permissionChecksReadTheSystem() {
        // Each check reads the current system state, so its answer flips as soon as the shadow
        // changes.
        assertEquals(false, call { module.isAccessibilityEnabled(it) }.value)
        setAccessibility(app, true)
        assertEquals(true, call { module.isAccessibilityEnabled(it) }.value)

        assertEquals(false, call { module.isDeviceAdminActive(it) }.value)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ai.shield.child.admin.DeviceAdminReceiver.componentName(app))
        assertEquals(true, call { module.isDeviceAdminActive(it) }.value)

        setUsageAccess(app, false)
        assertEquals(false, call { module.isUsageAccessGranted(it) }.value)
        setUsageAccess(app, true)
        assertEquals(true, call { module.isUsageAccessGranted(it) }.value)

        // A non-null prepare intent means consent is still needed, so the permission reads false;
        // a null intent reads true.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertEquals(false, call { module.isVpnPermissionGranted(it) }.value)
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, call { module.isVpnPermissionGranted(it) }.value)

        // Battery-optimization status is read from the power manager for this package.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, call { module.isIgnoringBatteryOptimizations(it) }.value)
    }

    @Test
    fun permissionRequestsHoldOneSlotRoutedByRequestCode() {
        // Without a current activity, nothing can be launched.
        assertEquals("E_NO_ACTIVITY", call { module.requestUsageStatsPermission(it) }.errorCode)
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        js.currentActivity = activity
        setUsageAccess(app, false)
        val usage = call { module.requestUsageStatsPermission(it) }
        val launched = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, launched.intent.action)
        // One request is pending, so a second request of another kind is refused with E_BUSY.
        assertEquals("E_BUSY", call { module.requestDeviceAdmin(it) }.errorCode)

        setUsageAccess(app, true)
        // A result with a request code the module did not use leaves the pending promise
        // unsettled.
        js.onActivityResult(activity, 1, Activity.RESULT_OK, null) // another module's request
        assertTrue(!usage.settled)
        // The promise resolves with the permission's current state, true here, even though the
        // result is RESULT_CANCELED.
        js.onActivityResult(activity, launched.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(true, usage.value)

        ShadowVpnService.setPrepareResult(Intent("consent"))
        // The usage request has settled, so the slot is free for the VPN request.
        val vpn = call { module.requestVpnPermission(it) }
        val vpnLaunch = shadowOf(activity).nextStartedActivityForResult
        js.onActivityResult(activity, vpnLaunch.requestCode, Activity.RESULT_OK, null)
        assertEquals(true, vpn.value)
    }

    @Test
    fun settingsScreensOpen() {
        call { module.openAccessibilitySettings(it) }
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        call { module.openBatteryOptimizationSettings(it) }
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun kickWakesThePollerForAProbe() {
        BackendStandIn().use { backend ->
            val store = pair(app, backend.baseUrl)
            withPoller(app) {
                assertTrue(waitUntil { store.lastPolicyPollAt > 0 })
                // The poller has finished its first poll; kickPolicyPoll must resolve true and
                // trigger a probe.
                assertTrue(probeAfterKick(store) { assertEquals(true, call { module.kickPolicyPoll(it) }.value) })
            }
        }
    }

    @Test
    fun sharedTextIsTrimmedCappedAndHandedOutOnce() {
        // 5000 characters between spaces: trimming and the 2000-character cap leave 2000 x's.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  " + "x".repeat(5000) + " ")
        js.currentActivity = Robolectric.buildActivity(Activity::class.java, share).create().get()
        assertEquals("x".repeat(2000), call { module.takeSharedText(it) }.value)
        assertNull(call { module.takeSharedText(it) }.value)
        // A share intent delivered later replaces the taken text and is trimmed too.
        js.onNewIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " hi "))
        assertEquals("hi", call { module.takeSharedText(it) }.value)
    }

    @Test
    fun commandsReachJsAsEvents() {
        BackendStandIn().use { backend ->
            pair(app, backend.baseUrl)
            // The command is relayed to JS as one EVENT_COMMAND event.
            assertTrue(PolicyRefresh.onCommand(app, "KILL_SWITCH"))
            assertEquals(listOf(ShieldChildModule.EVENT_COMMAND to "KILL_SWITCH"), js.emittedEvents)
            // With no active React instance the next command emits nothing, so only one event is
            // recorded.
            js.activeReactInstance = false
            PolicyRefresh.onCommand(app, "RESUME")
            assertEquals(1, js.emittedEvents.size)
            awaitBackground()
        }
    }
}
