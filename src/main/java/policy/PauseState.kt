package policy

import ai.shield.child.data.DeviceStore
import ai.shield.child.data.FeedUploader
import ai.shield.child.service.ShieldVpnService
import android.content.Context
import android.content.Intent
import android.net.VpnService
import child.core.AppLogger
import child.core.DiagnosticLog
import java.time.ZoneId

object PauseState {
    /*
     * Cached outcome of the daily screen-time cap check, together with the cap
     * it was computed for and the time it was computed.
     */
    @Volatile private var cachedPaused: Boolean = false
    @Volatile private var cachedDailyMinutes: Int = 0
    @Volatile private var lastEvaluatedMillis: Long = 0L
    
    // Re-evaluate the screen-time cap at most once per window.
    private const val usageCacheWindowMs = 20_000L

    fun evaluate(ctx: Context): PauseDecider.Decision {
        return runCatching {
            val device = DeviceStore.get(ctx)
            // Not enrolled means never paused, and no policy or usage is read.
            if (!device.isEnrolled) return PauseDecider.Decision(false, "not_enrolled")
            val policy = PolicyCache.loadPolicy(ctx)
            // Policy checks use this trusted time, while the usage cache is aged by
            // System.currentTimeMillis.
            val nowMillis = TrustedTimeGuard.currentTime(ctx)
            // Bedtime: whether the cached policy's bedtime window covers "now"
            // in the family's zone.
            val bedtimeActive = policy != null &&
                UsageEvaluator.isBedtime(policy, nowMillis, ZoneResolver.resolve(device.familyTimezone))
            val zone = ZoneResolver.resolve(device.familyTimezone)
            // Daily screen-time cap, only when the policy sets one.
            val dailyCapReached = policy != null && policy.dailyMinutes > 0 &&
                isScreenTimeCapReached(ctx, policy, zone, nowMillis)
            // This is reported on every evaluation while the cap stays reached, not only when it
            // is first crossed.
            if (dailyCapReached) CapReporter.report(ctx, "SCREEN_TIME_CAP_REACHED", nowMillis, zone)
            val decision = PauseDecider.decide(
                killSwitch = device.killSwitchLocal,
                killSwitchAt = device.killSwitchAt,
                paused = policy?.paused ?: false,
                pauseUntil = policy?.pausedUntilMillis,
                elapsed = nowMillis,
                stuckAgeMillis = device.bhOnlineNoFetchMs,
                overrideOff = device.pauseOverrideOff,
                bedtime = bedtimeActive,
                overDailyCap = dailyCapReached,
                inPauseWindow = policy?.pausedNow ?: false,
            )
            // The override and cleared kill switch are written back to the device store. Later
            // evaluations read them there, so the lifted state persists.
            if (decision.reportStuck) {
                device.pauseOverrideOff = true
                device.killSwitchLocal = false
                DiagnosticLog.log(ctx, "valve", "stuck blackhole lifted (24 h online without a successful policy fetch)")
                FeedUploader.reportTamper(ctx, "OFFLINE_HEARTBEAT", mapOf("reason" to "pause_stuck_lifted"))
            }
            decision
        }.getOrElse {
            AppLogger.warn("PauseState", "evaluation failed", it)
            // Any failure yields not paused.
            PauseDecider.Decision(false, "error")
        }
    }

    /**
     * True when today's usage has reached the policy's daily cap. The usage
     * reading is refreshed when the cached outcome is older than
     * [usageCacheWindowMs] or was computed for a different
     * [PolicySnapshot.dailyMinutes]; otherwise the cached outcome is returned.
     */
    private fun isScreenTimeCapReached(
        ctx: Context,
        policy: PolicySnapshot,
        zone: ZoneId,
        nowMillis: Long,
    ): Boolean {
        val now = System.currentTimeMillis()
        // A changed dailyMinutes forces a fresh read even inside the window, so a new cap applies
        // at once.
        if (now - lastEvaluatedMillis > usageCacheWindowMs || cachedDailyMinutes != policy.dailyMinutes) {
            val read = UsageReader.readReading(ctx, zone, nowMillis)
            cachedPaused = UsageEvaluator.isOverDailyCap(policy, read.snapshot, read.hasAccess && !read.failed)
            cachedDailyMinutes = policy.dailyMinutes
            lastEvaluatedMillis = now
        }
        return cachedPaused
    }

    /**
     * Asks the VPN service to re-sync. Best effort: does nothing if the device
     * isn't enrolled or VPN consent hasn't been granted (`prepare` != null);
     * failures are logged.
     */
    fun requestVpnSync(ctx: Context) {
        runCatching {
            val appCtx = ctx.applicationContext
            if (!DeviceStore.get(appCtx).isEnrolled) return@runCatching
            // A non-null result means VPN consent is still needed, so the service is not started.
            if (VpnService.prepare(appCtx) != null) return@runCatching
            appCtx.startService(
                Intent(appCtx, ShieldVpnService::class.java).setAction(ShieldVpnService.ACTION_SYNC)
            )
        }.onFailure { AppLogger.warn("PauseState", "nudge failed", it) }
    }
}
