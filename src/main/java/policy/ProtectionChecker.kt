/*
 * Compares the current accessibility and usage-access states with the ones stored by the last
 * check, and reports each loss as tamper.
 */
package policy

import ai.shield.child.data.DeviceStore
import ai.shield.child.data.FeedUploader
import ai.shield.child.service.ShieldAccessibilityService
import ai.shield.child.service.UsageStatsWorker
import android.content.Context
import child.core.AppLogger

object ProtectionChecker {
    const val ON = "on"
    const val OFF = "off"

    /**
     * Records whether accessibility and usage access are on, and reports each one that turned
     * from on to off. Never throws.
     */
    @Synchronized
    fun checkProtection(ctx: Context) {
        runCatching {
            val store = DeviceStore.get(ctx)
            val a11y = if (ShieldAccessibilityService.isEnabled(ctx)) ON else OFF
            val usage = if (UsageStatsWorker.hasUsageAccess(ctx)) ON else OFF
            // Only a change from on to off reports. A first check, whose stored state is null,
            // only records the state. An off-to-off check does nothing more, so each loss is
            // reported once.
            if (store.a11yState == ON && a11y == OFF) FeedUploader.reportTamper(ctx, "ACCESSIBILITY_DISABLED")
            if (store.usageAccessState == ON && usage == OFF) FeedUploader.reportTamper(ctx, "USAGE_ACCESS_REVOKED")
            // Stored after reporting, so the next check compares against this result.
            store.a11yState = a11y
            store.usageAccessState = usage
        }.onFailure { AppLogger.warn("ProtectionChecker", "check failed", it) }
    }
}
