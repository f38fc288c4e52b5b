/*
 * Shared helpers for the Robolectric tests: resetting process-wide state between tests, pairing a
 * device against a server URL, seeding policy, apps, usage and settings, and waiting on background
 * coroutines or conditions. Resets reach into private static fields by reflection (singletons,
 * caches, throttle timestamps, the trusted clock), because Robolectric keeps these across tests in
 * one sandbox. freshDevice must run before anything else in a test. awaitBackground must run
 * before a server that a test started is closed, so that queued work neither reaches a dead server
 * nor touches a reset store.
 */
package ai.shield.child

import ai.shield.child.api.ApiClient
import ai.shield.child.data.DeviceStore
import ai.shield.child.data.FeedUploader
import ai.shield.child.push.PolicyPoller
import ai.shield.child.push.PolicyRefresh
import ai.shield.child.stubs.AndroidHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import ai.shield.child.data.Outbox
import ai.shield.child.service.ShieldAccessibilityService
import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Process
import android.provider.Settings
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import policy.BlockEvaluator
import policy.PauseState
import policy.PolicyCache
import policy.PolicySnapshot
import policy.TrustedClock
import policy.TrustedTimeGuard

/** Waits for the work that push commands and tamper reports leave running in the background. */
fun awaitBackground() {
    // Both objects hold their background scope in a static field named "scope"; the wait ends when
    // its Job has no live children, or after 30 s.
    for (owner in listOf(PolicyRefresh::class.java, FeedUploader::class.java)) {
        val scope = owner.getDeclaredField("scope").apply { isAccessible = true }.get(null) as CoroutineScope
        waitUntil(30_000) { scope.coroutineContext[Job]!!.children.none() }
    }
}

/** Robolectric keeps objects' state between tests of one sandbox: each test starts from a fresh device. */
fun freshDevice(): Application {
    // Work still running from the last test would otherwise touch the stores reset below.
    awaitBackground()
    for ((owner, field) in listOf(DeviceStore::class.java to "instance", Outbox::class.java to "helper")) {
        // Closes the singleton's database if the field holds an open helper, then clears it so the
        // next get builds a new one for this test's application.
        val f = owner.getDeclaredField(field).apply { isAccessible = true }
        (f.get(null) as? android.database.sqlite.SQLiteOpenHelper)?.close()
        f.set(null, null)
    }
    // The last blocked package and the last usage fingerprint, which would otherwise carry over
    // and suppress work in the next test.
    for ((owner, name) in listOf("ai.shield.child.service.BlockLauncher" to "lastPkg", "ai.shield.child.data.FeedUploader" to "lastUsageFingerprint")) {
        Class.forName(owner).getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    // Zeroed timestamps make the next evaluation run instead of reusing a recent result.
    for ((owner, name) in listOf(BlockEvaluator::class.java to "lastEvalMillis", PauseState::class.java to "lastEvaluatedMillis")) {
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, 0L)
    }
    restartTrustedTime()
    val app = RuntimeEnvironment.getApplication()
    DeviceStore.get(app) // bound to this test's application before any leftover background work asks for it
    return app
}

/** The trusted clock as a new process finds it: not anchored, floor not read yet. */
@Suppress("UNCHECKED_CAST")
fun restartTrustedTime() {
    val clock = TrustedTimeGuard::class.java.getDeclaredField("clock").apply { isAccessible = true }.get(null)
    for (name in listOf("offsetMillis", "floorMillis")) {
        val atomic = TrustedClock::class.java.getDeclaredField(name).apply { isAccessible = true }.get(clock)
        // Each field is either an AtomicReference, reset to null, or an AtomicLong, reset to 0.
        if (atomic is AtomicReference<*>) (atomic as AtomicReference<Long?>).set(null) else (atomic as AtomicLong).set(0)
    }
    TrustedTimeGuard::class.java.getDeclaredField("synced").apply { isAccessible = true }.set(null, false)
}

/**
 * Builds an unsigned token from a base64url header and payload without padding, plus a literal
 * signature part; a different salt yields a different token for the same subject.
 */
fun jwt(sub: String, salt: String = ""): String {
    val enc = Base64.getUrlEncoder().withoutPadding()
    return enc.encodeToString("""{"alg":"none"}""".toByteArray()) + "." +
        enc.encodeToString("""{"sub":"$sub","n":"$salt"}""".toByteArray()) + ".sig"
}

/** A paired device talking to [baseUrl]. */
fun pair(app: Application, baseUrl: String, sub: String = "device-1"): DeviceStore {
    // Sets a token for the given subject, a child id and the base URL, and points ApiClient at
    // that URL with certificate pinning off so local test servers are reached.
    val store = DeviceStore.get(app)
    store.deviceJwt = jwt(sub)
    store.childId = "child-1"
    store.apiBaseUrl = baseUrl
    ApiClient.configure(baseUrl, pinningEnabled = false)
    return store
}

fun cachePolicy(app: Application, policy: PolicySnapshot) = PolicyCache.savePolicy(app, policy)

fun setAccessibility(app: Application, on: Boolean) {
    val cn = ComponentName(app, ShieldAccessibilityService::class.java).flattenToString()
    // Writes only this component or nothing, replacing whatever other services the setting held.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, if (on) cn else "")
}

fun setUsageAccess(app: Application, on: Boolean) {
    val ops = app.getSystemService(AppOpsManager::class.java)
    // Grants or ignores the usage-stats app op for this app's own uid and package.
    shadowOf(ops).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
        if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
    )
}

/** Installs a launchable app, as the child's phone would have it. */
fun installApp(app: Application, pkg: String, label: String = pkg, system: Boolean = false) {
    val info = ApplicationInfo().apply {
        packageName = pkg
        name = label
        nonLocalizedLabel = label
        // FLAG_SYSTEM marks the app as a system app; otherwise no flags are set.
        flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
    }
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
    val launcher = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info }
    }
    // Registers the app under both the package-scoped launcher query and the general launcher
    // query, so a lookup of either kind finds it.
    shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher,
    )
    shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher,
    )
}

/** Polls [cond] for up to [ms]. */
fun waitUntil(ms: Long = 10_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        if (cond()) return true
        // Checks every 25 ms; a last check after the deadline catches a condition that turns true
        // right at the end.
        Thread.sleep(25)
    }
    return cond()
}

/** A zone in which it is about noon now, so that minutes just past lie in today. */
fun noonZone(): String {
    // Minutes since UTC midnight; an offset of 720 minus that gives a local time of about 12:00.
    // For 15:00 UTC, utcMinute is 900 and the offset is -180 minutes, so the zone is -03:00. The
    // offset always lies between -11:59 and +12:00.
    val utcMinute = (System.currentTimeMillis() / 60_000L % 1440).toInt()
    return java.time.ZoneOffset.ofTotalSeconds((720 - utcMinute) * 60).id
}

/** [pkg] in the foreground from [minutesAgo] minutes ago until a moment ago; returns whole minutes used. */
fun useApp(app: Application, pkg: String, minutesAgo: Int): Int {
    val now = System.currentTimeMillis()
    val usm = shadowOf(app.getSystemService(android.app.usage.UsageStatsManager::class.java))
    usm.addEvent(pkg, now - minutesAgo * 60_000L, android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED)
    usm.addEvent(pkg, now - 100, android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED)
    // The span runs from minutesAgo minutes back to 100 ms back, just short of minutesAgo minutes,
    // so the whole minutes are one fewer: 3 gives 2.
    return minutesAgo - 1
}

/** Runs [block] online, with the policy poller looping on a scope of its own. */
fun withPoller(app: Application, block: () -> Unit) {
    // Being online lets the poller's gate allow probes.
    AndroidHost(app).goOnline()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    try {
        PolicyPoller.start(app, scope)
        block()
    } finally {
        // Lets refresh work started by the poller finish before its loop is cancelled.
        awaitBackground()
        scope.cancel()
    }
}

/** Dates the last probe two minutes back and kicks: true once the poller has probed again. */
fun probeAfterKick(store: DeviceStore, kick: () -> Unit): Boolean {
    // Two minutes back clears the one-minute minimum between polls, which a kick alone does not
    // bypass.
    val last = System.currentTimeMillis() - 120_000
    store.lastPolicyPollAt = last
    kick()
    // Any later timestamp means that a new probe ran.
    return waitUntil { store.lastPolicyPollAt > last }
}
