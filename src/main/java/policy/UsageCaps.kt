package policy

import java.time.Instant
import java.time.ZoneId

/**
 * Pure screen-time cap checks: compares today's foreground usage snapshot
 * against the active per-app and daily-total limits.
 */
object UsageCaps {

    /**
     * reason is "app_cap" or "daily_cap" when block is true, and null otherwise.
     */
    data class CapDecision(val block: Boolean, val reason: String?)

    /**
     * @param pkg the foreground package being checked.
     * @param usage today's foreground minutes, in total and per app.
     * @param limits immutable snapshot of the active screen-time limits.
     */
    fun evaluateCap(
        pkg: String,
        usage: UsageSnapshot,
        limits: PolicyLimits,
    ): CapDecision {
        // Per-app cap.
        val appCap = limits.perAppMinutes[pkg]
        /**
         * A missing, zero or negative cap means this package has no per-app limit.
         */
        if (appCap != null && appCap > 0) {
            // A package with no recorded usage counts as 0 minutes.
            val usedMinutes = usage.perAppForegroundMinutes[pkg] ?: 0
            // Reaching the cap exactly blocks: cap 30 with 30 used blocks. Checked before the
            // daily cap, so "app_cap" is the reason when both are exceeded.
            if (usedMinutes >= appCap) return CapDecision(true, "app_cap")
        }

        // Daily total cap.
        if (limits.dailyTotalMinutes > 0) {
            // Also uses >=, so a daily cap of 120 blocks at 120 used minutes. Zero or negative
            // means no daily cap.
            if (usage.totalForegroundMinutes >= limits.dailyTotalMinutes) {
                return CapDecision(true, "daily_cap")
            }
        }

        return CapDecision(false, null)
    }

    /**
     * Compute the start-of-day (local-midnight) epoch millis for the supplied
     * `epochMillis` under the given zone.
     */
    fun startOfDay(epochMillis: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(epochMillis)
            .atZone(zone)
            .toLocalDate()
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()

    /**
     * Immutable snapshot of the active screen-time limits the caps are
     * evaluated against.
     */
    data class PolicyLimits(
        val dailyTotalMinutes: Int = 0,
        val perAppMinutes: Map<String, Int> = emptyMap(),
        val blockedPackages: Set<String> = emptySet(),
    )

    /** Snapshot of today's total and per-app foreground minutes. */
    data class UsageSnapshot(
        val totalForegroundMinutes: Int,
        val perAppForegroundMinutes: Map<String, Int>,
    )
}
