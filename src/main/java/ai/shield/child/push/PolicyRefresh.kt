package ai.shield.child.push

import ai.shield.child.admin.DeviceAdminReceiver
import ai.shield.child.data.DeviceStore
import ai.shield.child.data.FeedUploader
import ai.shield.child.rn.ShieldChildModule
import ai.shield.child.service.HeartbeatWorker
import ai.shield.child.service.ShieldForegroundService
import android.app.admin.DevicePolicyManager
import android.content.Context
import child.core.AppLogger
import child.core.DiagnosticLog
import child.core.PolicyHelper
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import policy.PauseState
import policy.PolicyCache
import policy.TrustedTimeGuard

/**
 * Handles remote commands delivered by push (REFRESH / KILL_SWITCH /
 * LOCK_DEVICE / RESUME).
 *
 * On `KILL_SWITCH` and `RESUME` the local pause state is changed explicitly,
 * not only the policy version bumped before the heartbeat refresh.
 */
object PolicyRefresh {
  private const val TAG = "PolicyRefresh"
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /** Returns true if the command is one we acted on. */
  fun onCommand(ctx: Context, command: String?, viaPush: Boolean = true): Boolean {
    // Unrecognised commands and unenrolled devices return false before anything is recorded or the
    // policy version is bumped.
    if (!PolicyHelper.isRemoteCommand(command)) return false
    val app = ctx.applicationContext
    val store = DeviceStore.get(app)
    if (!store.isEnrolled) return false
    if (viaPush) {
      store.lastPushCommand = command
      store.lastPushCommandAt = Instant.now().toString()
    }
    // Bumped for every accepted command, before the command-specific pause fields below change.
    store.bumpPolicyVersion()

    when (command) {
      "KILL_SWITCH" -> {
        // Timestamp comes from TrustedTimeGuard rather than Instant.now(), unlike
        // lastPushCommandAt above.
        store.killSwitchAt = TrustedTimeGuard.currentTime(app)
        store.killSwitchLocal = true
      }
      "RESUME" -> {
        store.killSwitchLocal = false
        // Clear the snapshot's stale pause fields.
        val cached = PolicyCache.loadPolicy(app)
        // With no cached policy only the local flag is cleared; there is no snapshot to correct.
        if (cached != null) {
          PolicyCache.savePolicy(
            app,
            cached.copy(
              paused = false,
              pausedUntilMillis = null,
            ),
          )
        }
      }
    }

    // Runs after the pause fields are written so the sync sees the new state.
    PauseState.requestVpnSync(app)
    ShieldForegroundService.ensureRunning(app, "push")
    AppLogger.debug(TAG, "push command $command")
    DiagnosticLog.log(app, "cmd", "applied $command viaPush=$viaPush")
    ShieldChildModule.emitCommand(command!!)
    // Fire-and-forget: true is returned before these finish, and a failing step skips the later
    // ones and is only logged.
    scope.launch {
      try {
        HeartbeatWorker.runOnce(app)
        FeedUploader.tick(app)
        PushRegistrar.ensureRegistered(app)
      } catch (t: Throwable) {
        AppLogger.warn(TAG, "refresh failed", t)
      }
    }
    return true
  }

  /**
   * Trigger a local LOCK_DEVICE in response to a parent push. Requires Device
   * Admin already granted — if the user has not granted admin yet we only log
   * a warning.
   */
  fun lockNow(ctx: Context): Boolean = try {
    // Returns false when the service is missing, admin is inactive, or any call throws.
    val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
    val admin = DeviceAdminReceiver.componentName(ctx)
    if (dpm != null && dpm.isAdminActive(admin)) {
      dpm.lockNow()
      DiagnosticLog.log(ctx, "cmd", "LOCK_DEVICE locked")
      true
    } else {
      AppLogger.warn(TAG, "LOCK_DEVICE ignored: device admin not active")
      false
    }
  } catch (t: Throwable) {
    AppLogger.warn(TAG, "lockNow failed", t); false
  }
}
