package policy

/**
 * The "should traffic be blackholed RIGHT NOW?" decision, extracted as a pure
 * function so it is testable without Android.
 *
 * Inputs:
 *  - [killSwitch] / [killSwitchAt]: a fired kill-switch; a [pauseUntil] later
 *    than [killSwitchAt] bounds it.
 *  - [paused] / [pauseUntil] / [elapsed]: the policy pause state.
 *  - [stuckAgeMillis]: age used to detect a STUCK blackhole.
 *  - [overrideOff]: the "off" override (forces lift regardless).
 *  - [bedtime] / [overDailyCap] / [inPauseWindow]: enforcement windows.
 *
 * Decision priority: override-off wins; with nothing active there is no
 * blackhole; an active block without an expiry (untimed pause, unbounded
 * kill-switch, or windows only) that has held for over a day is flagged STUCK
 * so the caller lifts it; otherwise the active condition blackholes.
 */
object PauseDecider {

    data class Decision(
        val blackhole: Boolean,
        val reason: String,
        /** True only when a stuck blackhole should be lifted and reported. */
        val reportStuck: Boolean = false,
    )

    fun decide(
        killSwitch: Boolean,
        killSwitchAt: Long,
        paused: Boolean,
        pauseUntil: Long?,
        elapsed: Long,
        stuckAgeMillis: Long,
        overrideOff: Boolean,
        bedtime: Boolean,
        overDailyCap: Boolean,
        inPauseWindow: Boolean,
    ): Decision {
        // (1) The "off" override lifts unconditionally.
        if (overrideOff) {
            // Returned before the stuck check, so reportStuck stays false even for a block held
            // over a day.
            return Decision(blackhole = false, reason = "override_off")
        }

        val pauseActive = UsageEvaluator.isPaused(paused, pauseUntil, elapsed)
        // Only a pause deadline later than the kill-switch bounds it; a minute
        // of grace past that deadline counts as expired.
        val killSwitchUntil = pauseUntil?.takeIf { it > killSwitchAt }
        /**
         * Example: killSwitchAt 1_000 and pauseUntil 10_000 keep the kill-switch active through
         * elapsed 70_000 and expire it at 70_001. With pauseUntil at or before killSwitchAt there
         * is no bound, so it never expires here.
         */
        val killSwitchExpired =
            killSwitchUntil != null && elapsed > killSwitchUntil + 60_000L
        val killSwitchActive =
            killSwitch && !killSwitchExpired
        /**
         * The pause window and the daily cap are treated alike here; only the reason below tells
         * them apart.
         */
        val windowActive = inPauseWindow || overDailyCap

        // (2) Nothing active.
        if (!pauseActive && !killSwitchActive && !bedtime && !windowActive) {
            // "kill_expired" only when a kill-switch fired but its bound has passed.
            val reason = if (killSwitch && killSwitchExpired) "kill_expired" else "not_paused"
            return Decision(blackhole = false, reason = reason)
        }

        // (3) An active block without an expiry that has held for over a day
        //     is stuck: the caller must lift it.
        val unbounded = pauseActive && pauseUntil == null ||
            killSwitchActive && killSwitchUntil == null ||
            (bedtime || windowActive) && !pauseActive && !killSwitchActive
        /**
         * && binds tighter than ||, so each line of unbounded is its own case. The age must exceed
         * 24 h strictly, so exactly one day still blackholes.
         */
        if (unbounded && stuckAgeMillis > 86_400_000L) {
            return Decision(blackhole = false, reason = "stuck_lifted", reportStuck = true)
        }

        /**
         * Order sets the reason precedence. else is reached only when overDailyCap alone is
         * active.
         */
        val reason = when {
            killSwitchActive -> "kill_switch"
            pauseActive -> "policy_paused"
            inPauseWindow -> "policy_pause_window"
            bedtime -> "policy_bedtime"
            else -> "policy_daily_cap"
        }
        return Decision(blackhole = true, reason = reason)
    }
}
