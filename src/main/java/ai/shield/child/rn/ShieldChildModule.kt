package ai.shield.child.rn

import ai.shield.child.admin.DeviceAdminReceiver
import ai.shield.child.api.ApiClient
import ai.shield.child.data.DeviceStore
import ai.shield.child.data.Outbox
import ai.shield.child.push.PolicyPoller
import ai.shield.child.push.PushChannels
import ai.shield.child.push.PushRegistrar
import ai.shield.child.service.ShieldAccessibilityService
import ai.shield.child.service.ShieldForegroundService
import ai.shield.child.service.ShieldVpnService
import ai.shield.child.service.UsageStatsWorker
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.VpnService
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import child.core.AppLogger
import child.core.DiagnosticLog
import policy.StatusCollector
import policy.VpnStateHolder
import java.lang.ref.WeakReference
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference

/**
 * React Native bridge for the child agent: exposes enrollment, status and
 * permission control to the JS UI via a minimal promise API.
 */
class ShieldChildModule(private val reactCtx: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactCtx), ActivityEventListener {

    /** Kind of permission a pending promise resolves to (a bool). */
    private enum class PermissionKind { USAGE, ADMIN, VPN }

    /**
     * A single in-flight permission request. Parking it tells [onActivityResult]
     * which promise to settle. Keeping this to ONE slot (plus [claimPending])
     * guarantees a second concurrent request can never orphan an earlier one.
     */
    private data class PendingPerm(
        val requestCode: Int,
        val promise: Promise,
        val kind: PermissionKind,
    )

    /**
     * Holds at most one parked request. Every request method claims it before launching a system
     * screen, and it is emptied only when the result is routed or the launch throws.
     */
    private val pendingPermission = AtomicReference<PendingPerm?>(null)

    init {
        reactCtx.addActivityEventListener(this)
        /**
         * The companion's emitCommand uses the most recently constructed module's context. Each
         * new module instance replaces the reference.
         */
        ctxRef = WeakReference(reactCtx)
        // Wire the shared ApiClient to the right environment (debug → local
        // emulator API; release → production).
        val isDebug = (reactCtx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        /**
         * Covers a failed package lookup as well as a null versionName. Both become "unknown" in
         * the client string.
         */
        val appVersion = runCatching {
            reactCtx.packageManager.getPackageInfo(reactCtx.packageName, 0).versionName
        }.getOrNull() ?: "unknown"
        val apiBase = if (isDebug) "http://10.0.2.2:4100/api/v1/" else "https://api.exampleguard.example/api/v1/"
        ApiClient.configure(apiBase, "shield-rn-child/$appVersion", isDebug, isDebug, !isDebug)
        AppLogger.setDebugEnabled(isDebug)
        // Bring up the diagnostics log so this native module can append entries.
        DiagnosticLog.init(reactCtx)
        // Start the enforcement service + register the push notification channels.
        ShieldForegroundService.ensureRunning(reactCtx, "module_init")
        /**
         * A failure to create push channels must not abort module construction.
         */
        runCatching { PushChannels.ensure(reactCtx) }
    }

    // Text shared to the app from another app's share sheet, parked for the JS
    // to drain via takeSharedText. A throwing getStringExtra is caught so it can
    // never escape the @ReactMethod.
    @Volatile
    private var sharedText: String? = null

    private fun captureShare(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        val type = intent.type
        if (type == null || !type.startsWith("text/")) return
        runCatching {
            // The text is trimmed, blank text is dropped, and the rest is capped at 2000 chars (a
            // 5000-char share keeps its first 2000). A newer share overwrites text JS hasn't taken
            // yet.
            intent.getStringExtra(Intent.EXTRA_TEXT)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.take(2000)
                ?.let { sharedText = it }
        }
        // Consume it so the same text isn't picked up again from this intent.
        runCatching { intent.removeExtra(Intent.EXTRA_TEXT) }
    }

    /**
     * Covers shares delivered to an already-running activity. A share that launches the activity
     * is picked up in takeSharedText instead.
     */
    override fun onNewIntent(intent: Intent?) = captureShare(intent)

    /**
     * Park [pending], or reject its promise and return false when another request
     * is already in flight (so the caller bails without starting an activity).
     */
    private fun claimPending(pending: PendingPerm): Boolean {
        // compareAndSet makes claiming atomic, so two concurrent requests can't both win. The
        // loser's promise is rejected right away, before any activity is started, so no promise is
        // left without an answer.
        if (!pendingPermission.compareAndSet(null, pending)) {
            pending.promise.reject(E_BUSY, "Another permission request is already in flight")
            return false
        }
        return true
    }

    /** Drop the in-flight slot iff it still holds [requestCode] (a cancelled request). */
    private fun clearPending(requestCode: Int) {
        // Matching on the request code means a stale or foreign code can't empty a slot that
        // another request has claimed.
        if (pendingPermission.get()?.requestCode == requestCode) pendingPermission.set(null)
    }

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun enroll(deviceJwt: String, childName: String, promise: Promise) {
        try {
            val store = DeviceStore.get(reactCtx)
            store.deviceJwt = deviceJwt
            store.childName = childName
            // Clear any stale repair flag and the previous pairing's reported
            // app inventory so the new pairing re-syncs its own catalog.
            store.needsRepair = false
            // JS has just supplied the token itself, so there is nothing renewed to hand back.
            store.renewedTokenUnsynced = false
            store.knownApps = null
            store.lastInventoryAt = 0L
            // Stamp the pairing time once.
            if (store.pairingTimestamp == 0L) store.pairingTimestamp = System.currentTimeMillis()
            promise.resolve(null)
        } catch (e: Throwable) {
            AppLogger.warn(TAG, "enroll failed", e)
            promise.reject(E_ENROLL, e)
        }
    }

    /** Hand over a renewed device token once; null when there is none to sync. */
    @ReactMethod
    fun takeRenewedDeviceToken(promise: Promise) {
        try {
            val store = DeviceStore.get(reactCtx)
            if (store.renewedTokenUnsynced) {
                val token = store.deviceJwt
                // The flag is cleared before resolving, so each renewal is handed out at most once
                // and later calls get null.
                store.renewedTokenUnsynced = false
                promise.resolve(token)
            } else {
                promise.resolve(null)
            }
        } catch (e: Throwable) {
            AppLogger.warn(TAG, "takeRenewedDeviceToken failed", e)
            promise.reject(E_STATUS, e)
        }
    }

    /**
     * Resolve the current effective enforcement state (device policy + per-app
     * usage/blocks) as a map for the JS UI.
     */
    @ReactMethod
    fun getEnforcementState(promise: Promise) {
        try {
            val snap = StatusCollector.collect(reactCtx)
            val device = snap.device
            val map = Arguments.createMap().apply {
                putBoolean("allowed", device.allowed)
                // putString returns Unit, so the elvis branch runs only when the value is null. JS
                // then sees an explicit null key rather than a missing one.
                device.reason?.let { putString("reason", it) } ?: putNull("reason")
                putBoolean("paused", device.paused)
                putBoolean("bedtimeActive", device.bedtimeActive)
                device.windowReason?.let { putString("windowReason", it) } ?: putNull("windowReason")
                putInt("dailyLimitMinutes", device.dailyLimitMinutes)
                putInt("usedMinutes", device.usedMinutes)
                device.remainingMinutes?.let { putInt("remainingMinutes", it) }
                    ?: putNull("remainingMinutes")
                putBoolean("usageKnown", snap.usageKnown)
                // False = no server policy synced yet.
                putBoolean("hasPolicy", snap.hasPolicy)
                putBoolean("policyStale", snap.policyStale)
                // When the enforced policy last reached this device.
                if (snap.policyFetchedAtMillis > 0)
                    putString("policyFetchedAt", Instant.ofEpochMilli(snap.policyFetchedAtMillis).toString())
                else
                    putNull("policyFetchedAt")
                // The zone the device-day rolls over in.
                putString("timezone", snap.zoneId)
                val blocked = Arguments.createArray()
                snap.blockedPackages.forEach { blocked.pushString(it) }
                putArray("blockedPackages", blocked)
                val apps = Arguments.createArray()
                snap.apps.forEach { app ->
                    apps.pushMap(Arguments.createMap().apply {
                        putString("package", app.pkg)
                        app.label?.let { putString("label", it) } ?: putNull("label")
                        putInt("limitMinutes", app.limitMinutes)
                        putInt("usedMinutes", app.usedMinutes)
                        app.remainingMinutes?.let { putInt("remainingMinutes", it) }
                            ?: putNull("remainingMinutes")
                        putBoolean("blocked", app.blocked)
                        app.reason?.let { putString("reason", it) } ?: putNull("reason")
                    })
                }
                putArray("apps", apps)
            }
            promise.resolve(map)
        } catch (e: Throwable) {
            AppLogger.warn(TAG, "getEnforcementState failed", e)
            promise.reject(E_STATUS, e)
        }
    }

    @ReactMethod
    fun getStatus(promise: Promise) {
        try {
            val store = DeviceStore.get(reactCtx)
            val map = Arguments.createMap().apply {
                putBoolean("running", isServiceRunning())
                store.lastHeartbeatAt?.let { putString("lastHeartbeatAt", it) }
                    ?: putNull("lastHeartbeatAt")
                putBoolean("devicePaired", store.isEnrolled)
                // Expired pairing that needs a repair.
                putBoolean("needsRepair", store.needsRepair)
                // When the device token was last renewed.
                store.tokenRenewedAt?.let { putString("tokenRenewedAt", it) }
                    ?: putNull("tokenRenewedAt")
                // Renewed token not yet handed to JS.
                putBoolean("renewedTokenPending", store.renewedTokenUnsynced)
                val pv = store.serverPolicyVersion
                // A negative version means none has been seen. Numbers go over as doubles, the
                // bridge's only numeric type besides 32-bit ints.
                if (pv >= 0) putDouble("lastPolicyVersion", pv.toDouble()) else putNull("lastPolicyVersion")
                // When the policy was last polled.
                val lastPolicyPollAt = store.lastPolicyPollAt
                if (lastPolicyPollAt > 0)
                    putString("lastPolicyPollAt", Instant.ofEpochMilli(lastPolicyPollAt).toString())
                else
                    putNull("lastPolicyPollAt")
                // Recent diagnostic events — always included.
                val log = Arguments.createArray()
                DiagnosticLog.readLog(reactCtx).forEach { log.pushString(it) }
                putArray("diagnostics", log)
                // Push registration state.
                putBoolean("pushAvailable", PushRegistrar.isAvailable(reactCtx))
                putBoolean("pushRegistered", store.pushRegistered)
                store.lastPushCommand?.let { putString("lastPushCommand", it) }
                    ?: putNull("lastPushCommand")
                store.lastPushCommandAt?.let { putString("lastPushCommandAt", it) }
                    ?: putNull("lastPushCommandAt")
                // Version of the policy currently being enforced.
                putDouble("policyVersion", store.policyVersion.toDouble())
                // Live permission state.
                putBoolean("accessibilityEnabled",
                    ShieldAccessibilityService.isEnabled(reactCtx))
                putBoolean("usageAccessGranted",
                    UsageStatsWorker.hasUsageAccess(reactCtx))
                // Tunnel posture; absent before the first service start.
                val level = ShieldVpnService.level
                // Until the VPN service has set a level, both VPN keys are left out entirely
                // rather than set to null.
                if (level != null) {
                    putBoolean("vpnAlwaysOn", level != VpnStateHolder.VpnLevel.OFF)
                    // LOCKDOWN counts as a non-OFF level, so it reports both vpnAlwaysOn and
                    // vpnLockdown as true.
                    putBoolean("vpnLockdown", level == VpnStateHolder.VpnLevel.LOCKDOWN)
                }
                // When usage was last pushed.
                val lastUsagePushAt = store.lastUsagePushAt
                if (lastUsagePushAt > 0)
                    putString("lastUsagePushAt", Instant.ofEpochMilli(lastUsagePushAt).toString())
                else
                    putNull("lastUsagePushAt")
                // Backlog of queued uploads across the outbox kinds.
                val pendingTotal = listOf("event", "install", "tamper")
                    .sumOf { Outbox.size(reactCtx, it) }
                putInt("pendingUploads", pendingTotal)
            }
            promise.resolve(map)
        } catch (e: Throwable) {
            AppLogger.warn(TAG, "getStatus failed", e)
            promise.reject(E_STATUS, e)
        }
    }

    @ReactMethod
    fun isAccessibilityEnabled(promise: Promise) {
        try {
            promise.resolve(ShieldAccessibilityService.isEnabled(reactCtx))
        } catch (e: Throwable) {
            promise.reject(E_INTENT, e)
        }
    }

    /** True iff this app is currently an active device admin (reads the live system flag). */
    fun checkDeviceAdminActive(): Boolean {
        // With no device-policy service available, this reports not active instead of throwing.
        val dpm = reactCtx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return false
        return dpm.isAdminActive(DeviceAdminReceiver.componentName(reactCtx))
    }

    @ReactMethod
    fun isDeviceAdminActive(promise: Promise) {
        promise.resolve(checkDeviceAdminActive())
    }

    /** True iff the app is exempt from battery optimization. */
    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        try {
            // The hard cast means a missing power service throws and rejects with E_INTENT.
            val pm = reactCtx.getSystemService(Context.POWER_SERVICE) as PowerManager
            promise.resolve(pm.isIgnoringBatteryOptimizations(reactCtx.packageName))
        } catch (e: Throwable) {
            promise.reject(E_INTENT, e)
        }
    }

    @ReactMethod
    fun isUsageAccessGranted(promise: Promise) {
        try {
            promise.resolve(UsageStatsWorker.hasUsageAccess(reactCtx))
        } catch (e: Throwable) {
            promise.reject(E_INTENT, e)
        }
    }

    @ReactMethod
    fun isVpnPermissionGranted(promise: Promise) {
        try {
            // prepare() returns null when the VPN consent dialog is already granted.
            promise.resolve(VpnService.prepare(reactCtx) == null)
        } catch (e: Throwable) {
            promise.reject(E_INTENT, e)
        }
    }

    /** Ask the policy poller to re-fetch now, out of band from its timer. */
    @ReactMethod
    fun kickPolicyPoll(promise: Promise) {
        PolicyPoller.kick()
        promise.resolve(true)
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Route by the parked request code; an unmatched result is ignored.
        val pending = pendingPermission.get() ?: return
        // Results for other request codes (other modules on the same activity) are ignored and the
        // parked request stays in place.
        if (pending.requestCode != requestCode) return
        // Re-derive the boolean from the system state for usage access and
        // device admin; VPN consent is read from the result code.
        val granted = when (pending.kind) {
            // The settings screen's result code is not used here. Usage access is read back from
            // the system instead, so a grant made there shows as true whatever code the screen
            // returns.
            PermissionKind.USAGE -> UsageStatsWorker.hasUsageAccess(reactCtx)
            PermissionKind.ADMIN -> checkDeviceAdminActive()
            PermissionKind.VPN -> resultCode == Activity.RESULT_OK
        }
        // The slot is freed before the promise resolves, so a new request made in response to this
        // result can claim it.
        clearPending(requestCode)
        pending.promise.resolve(granted)
    }

    @ReactMethod
    fun openAccessibilitySettings(promise: Promise) {
        try {
            reactCtx.startActivity(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            promise.resolve(true)
        } catch (e: Throwable) {
            promise.reject(E_INTENT, e)
        }
    }

    @ReactMethod
    fun openBatteryOptimizationSettings(promise: Promise) {
        try {
            reactCtx.startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            promise.resolve(true)
        } catch (e: Throwable) {
            promise.reject(E_INTENT, e)
        }
    }

    /** Launch the system Device Admin activation dialog. Resolves true when granted. */
    @ReactMethod
    fun requestDeviceAdmin(promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject(E_NO_ACTIVITY, "No foreground activity")
            return
        }
        // Claimed before the launch so the result can be routed. If the launch throws, the slot is
        // freed again below.
        if (!claimPending(PendingPerm(REQ_ADMIN, promise, PermissionKind.ADMIN))) return
        try {
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, DeviceAdminReceiver.componentName(reactCtx))
                putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "ExampleGuard needs Device Admin so your parent is told if this protection is removed."
                )
            }
            activity.startActivityForResult(intent, REQ_ADMIN)
        } catch (e: Throwable) {
            clearPending(REQ_ADMIN)
            promise.reject(E_INTENT, e)
        }
    }

    /** Open the Usage Access settings. Resolves true if (already or newly) granted. */
    @ReactMethod
    fun requestUsageStatsPermission(promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject(E_NO_ACTIVITY, "No foreground activity")
            return
        }
        // An existing grant resolves at once without parking a promise or opening settings.
        if (UsageStatsWorker.hasUsageAccess(reactCtx)) {
            promise.resolve(true)
            return
        }
        if (!claimPending(PendingPerm(REQ_USAGE, promise, PermissionKind.USAGE))) return
        try {
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            activity.startActivityForResult(intent, REQ_USAGE)
        } catch (e: Throwable) {
            clearPending(REQ_USAGE)
            promise.reject(E_INTENT, e)
        }
    }

    /** Show the system VPN consent dialog. Resolves true if granted. */
    @ReactMethod
    fun requestVpnPermission(promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject(E_NO_ACTIVITY, "No foreground activity")
            return
        }
        // A non-null intent is the consent screen that still has to be shown. It is launched as-is
        // below.
        val prepare = VpnService.prepare(reactCtx)
        if (prepare == null) {
            // Already granted.
            promise.resolve(true)
            return
        }
        if (!claimPending(PendingPerm(REQ_VPN, promise, PermissionKind.VPN))) return
        try {
            activity.startActivityForResult(prepare, REQ_VPN)
        } catch (e: Throwable) {
            clearPending(REQ_VPN)
            promise.reject(E_INTENT, e)
        }
    }

    /**
     * Store the child's identity (and the optional tenant / DoH host / API base
     * hints) in the device store; blank hints are ignored.
     */
    @ReactMethod
    fun saveIdentity(
        childId: String,
        tenantId: String?,
        dohHostname: String?,
        apiBaseUrl: String?,
        promise: Promise,
    ) {
        try {
            val store = DeviceStore.get(reactCtx)
            store.childId = childId
            if (!tenantId.isNullOrBlank()) store.tenantId = tenantId
            if (!dohHostname.isNullOrBlank()) store.dohHostname = dohHostname
            if (!apiBaseUrl.isNullOrBlank()) store.apiBaseUrl = apiBaseUrl
            promise.resolve(null)
        } catch (e: Throwable) {
            AppLogger.warn(TAG, "saveIdentity failed", e)
            promise.reject(E_ENROLL, e)
        }
    }

    @ReactMethod
    fun start(promise: Promise) {
        try {
            val store = DeviceStore.get(reactCtx)
            // Either an enrolled store or a non-blank JWT is enough to start. The call is rejected
            // only when both are missing.
            if (!store.isEnrolled && store.deviceJwt.isNullOrBlank()) {
                promise.reject(E_NOT_ENROLLED, "Device not enrolled")
                return
            }
            ShieldForegroundService.start(reactCtx)
            val intent = Intent(reactCtx, ShieldVpnService::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactCtx.startService(intent)
            UsageStatsWorker.schedule(reactCtx)
            promise.resolve(null)
        } catch (e: Throwable) {
            AppLogger.warn(TAG, "start failed", e)
            promise.reject(E_START, e)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            ShieldForegroundService.stop(reactCtx)
            // Stopping is sent as an action to the running VPN service rather than stopping the
            // service directly.
            Intent(reactCtx, ShieldVpnService::class.java)
                .setAction(ShieldVpnService.ACTION_STOP)
                .also { reactCtx.startService(it) }
            UsageStatsWorker.cancel(reactCtx)
            promise.resolve(null)
        } catch (e: Throwable) {
            AppLogger.warn(TAG, "stop failed", e)
            promise.reject(E_STOP, e)
        }
    }

    /**
     * Drain any text shared to the app since the last call. Consuming (null
     * back on every later call) keeps stale text from being handed out twice.
     */
    @ReactMethod
    fun takeSharedText(promise: Promise) {
        // Best-effort: never reject.
        try {
            val activity = reactCtx.currentActivity
            // Re-read the intent the current activity holds at take-time.
            captureShare(activity?.intent)
            val text = sharedText
            sharedText = null
            promise.resolve(text)
        } catch (e: Throwable) {
            // Any failure resolves as "no text", so JS never sees a rejection from this call.
            promise.resolve(null)
        }
    }

    companion object {
        const val MODULE_NAME = "ShieldChildAgent"
        private const val TAG = "ShieldRnModule"
        private const val E_ENROLL = "E_ENROLL"
        private const val E_NOT_ENROLLED = "E_NOT_ENROLLED"
        private const val E_START = "E_START"
        private const val E_STOP = "E_STOP"
        private const val E_INTENT = "E_INTENT"
        private const val E_NO_ACTIVITY = "E_NO_ACTIVITY"
        private const val E_BUSY = "E_BUSY"
        private const val E_STATUS = "E_STATUS"
        /**
         * onActivityResult routes by these codes alone, so they must stay distinct from each other
         * and from any other code the activity uses.
         */
        private const val REQ_USAGE = 20_496
        private const val REQ_ADMIN = 20_497
        private const val REQ_VPN = 20_498
        // A service is considered "running" if it heart-beat within this window.
        private const val RUNNING_WINDOW_MS = 30 * 60_000L

        const val EVENT_COMMAND = "ShieldChildCommand"

        // Weak so a torn-down RN instance is never pinned; emits become no-ops.
        @Volatile private var ctxRef: WeakReference<ReactApplicationContext>? = null

        /** Emit a command string to JS listeners. No-op when JS isn't up. */
        fun emitCommand(command: String) {
            try {
                val ctx = ctxRef?.get() ?: return
                // If the React instance is not active, the command is dropped instead of being
                // queued.
                if (!ctx.hasActiveReactInstance()) return
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(EVENT_COMMAND, command)
            } catch (t: Throwable) {
                AppLogger.warn(TAG, "emitCommand failed", t)
            }
        }
    }

    private fun isServiceRunning(): Boolean {
        val store = DeviceStore.get(reactCtx)
        // Without enrollment the service is never reported running, whatever heartbeat is stored.
        if (!store.isEnrolled) return false
        val last = store.lastHeartbeatAt ?: return false
        return try {
            // The heartbeat is stored as an ISO-8601 instant. A value that can't be parsed ends in
            // the catch and reads as not running.
            val ageMs = System.currentTimeMillis() - Instant.parse(last).toEpochMilli()
            // A heartbeat stamped in the future (negative age) doesn't count as running.
            ageMs in 0..RUNNING_WINDOW_MS
        } catch (t: Throwable) {
            false
        }
    }

}
