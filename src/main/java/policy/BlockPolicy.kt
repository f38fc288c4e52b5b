/*
 * Decides whether a foreground package should be blocked, and returns the answer as a `Decision`
 * without enforcing it. `decide` turns away blank packages, exempt packages and a missing policy
 * first. It then asks `UsageEvaluator.evaluatePackage` for the cap and schedule verdict. Only when
 * that allows the package does it apply the usage-access rule through `isOutOfQuota`. Reason
 * strings from `decide` can be mapped to `BlockReason` with `fromCode`. Breach strings can be
 * mapped to event codes with `reasonCode`. The object holds no state, so calls need no ordering.
 */
package policy

import java.time.ZoneId
import policy.UsageCaps.UsageSnapshot

/**
 * Centralized block decisions for foreground events.
 * - Delegates cap/schedule logic to [UsageEvaluator] against a caller-supplied [PolicySnapshot] and [UsageSnapshot].
 * - Adds exemptions and the usage-access requirement.
 * - Decision-only: enforcement actions remain with callers.
 */
internal object BlockPolicy {

    /**
     * Reason why a package is blocked.
     */
    enum class BlockReason {
        APP_BLOCKED, BEDTIME, DAILY_LIMIT, APP_LIMIT, SCHOOL_HOURS, FOCUS,
        USAGE_ACCESS, PROTECTION_OFF, SETTINGS_LOCKED, GENERIC;

        companion object {
            /**
             * Both focus codes collapse into `FOCUS`, and a null or unrecognised code falls back
             * to `GENERIC` rather than failing.
             */
            fun fromCode(code: String?): BlockReason = when (code) {
                "app_limit" -> APP_BLOCKED
                "bedtime" -> BEDTIME
                "daily_cap" -> DAILY_LIMIT
                "app_cap" -> APP_LIMIT
                "school_hours" -> SCHOOL_HOURS
                "focus_homework", "focus_exam" -> FOCUS
                "usage_access_off" -> USAGE_ACCESS
                "protection_off" -> PROTECTION_OFF
                "settings_locked" -> SETTINGS_LOCKED
                else -> GENERIC
            }
        }
    }

    /**
     * Event code for a breached daily cap, app cap or bedtime; null for any other reason.
     */
    fun reasonCode(breached: String?): String? = when (breached) {
        "daily_cap" -> "SCREEN_TIME_CAP_REACHED"
        "app_cap" -> "APP_CAP_REACHED"
        "bedtime" -> "BEDTIME_BREACH"
        else -> null
    }

    /**
     * @param isBlock whether the app should be blocked now
     * @param reason enum-like string (see [BlockReason])
     * @param detail optional short detail
     */
    class Decision(val isBlock: Boolean, val reason: String? = null, val detail: String? = null) {
        override fun equals(other: Any?): Boolean =
            other is Decision && isBlock == other.isBlock && reason == other.reason && detail == other.detail

        /**
         * Hashes the same three fields that `equals` compares, with a null field contributing 0,
         * so equal decisions hash equally; for example `allowed()` gives 1237 * 31 * 31 = 1188757.
         */
        override fun hashCode(): Int {
            var result = isBlock.hashCode()
            result = 31 * result + (reason?.hashCode() ?: 0)
            result = 31 * result + (detail?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String = "Decision(block=$isBlock, reason=$reason, detail=$detail)"

        companion object {
            /** No block. */
            private val ALLOWED: Decision = Decision(false)

            /**
             * Every call returns the same shared instance, but callers should still compare with
             * `equals`, since `Decision(false)` built elsewhere is a different object.
             */
            fun allowed(): Decision = ALLOWED
        }
    }

    /**
     * Decide whether [pkg] should be blocked right now.
     * A missing package, an exempt package or a missing [policy] is allowed.
     */
    fun decide(
        pkg: String?,
        isExempt: Boolean,
        policy: PolicySnapshot?,
        usage: UsageSnapshot,
        hasUsageAccess: Boolean,
        nowMillis: Long,
        zone: ZoneId
    ): Decision {
        try {
            // The order of these early returns means a blank package is allowed even when no
            // policy is present.
            if (pkg.isNullOrBlank()) return Decision.allowed()
            if (isExempt) return Decision.allowed()
            val p = policy ?: return Decision.allowed()

            // A blocking verdict keeps the evaluator's reason string, and `detail` is left null on
            // this path.
            val base = UsageEvaluator.evaluatePackage(p, pkg, ownPackage = "", usage, nowMillis, zone)
            if (base.block) {
                return Decision(true, base.reason)
            }

            // Without usage access, apps under a daily budget or an app limit are blocked.
            if (!hasUsageAccess && isOutOfQuota(p, pkg)) {
                // This reason string is what `BlockReason.fromCode` turns into `USAGE_ACCESS`.
                return Decision(true, "usage_access_off")
            }

            return Decision.allowed()
        } catch (e: Throwable) {
            // Any failure degrades to "allowed" instead of throwing to the caller.
            return Decision.allowed()
        }
    }

    /** True when [pkg] is not allowlisted and a daily budget or an active limit for it is set. */
    fun isOutOfQuota(p: PolicySnapshot, pkg: String): Boolean {
        // The allowlist wins over everything, so an allowlisted package is never out of quota even
        // with a daily budget set.
        if (p.allowlist.contains(pkg)) return false
        // A positive daily budget covers every package that is not allowlisted, whether or not it
        // has its own app limit.
        if (p.dailyMinutes > 0) return true
        for (al in p.appLimits) {
            // Only an entry for this package that is not marked blocked and has a positive limit
            // counts; with `limitMinutes` 0 or `blocked` true, the entry is skipped.
            if (al.pkg == pkg && !al.blocked && al.limitMinutes > 0) return true
        }
        return false
    }
}
