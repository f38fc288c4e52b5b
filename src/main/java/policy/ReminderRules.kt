package policy

object ReminderRules {
    /**
     * Entering pause prompts at once. Leaving pause prompts only when timeSinceLastChange reaches
     * 20_000 ms; exactly 20_000 counts.
     */
    fun shouldPrompt(
        lastPaused: Boolean?,
        isPaused: Boolean,
        timeSinceLastChange: Long
    ): Boolean {
        return when {
            // First tick - nothing known yet
            lastPaused == null -> true

            // No change since last time
            lastPaused == isPaused -> false

            // Just became paused - always prompt immediately
            isPaused -> true

            // Otherwise prompt only after the 20 second threshold
            else -> timeSinceLastChange >= 20_000
        }
    }

    fun isSessionOverdue(
        isActive: Boolean,
        isPaused: Boolean,
        timerWindowMillis: Long
    ): Boolean {
        // If the session isn't active, it can't be overdue
        if (!isActive) return false

        // A paused session is not overdue.
        if (isPaused) return false

        // Otherwise, if active but silent for 15s, mark as overdue.
        return timerWindowMillis > 15_000
    }

    /**
     * The check is strictly greater, so exactly 15_000 ms is not over the limit. This differs from
     * the inclusive 20_000 check above.
     */
    fun isOverLimit(
        isBlocked: Boolean,
        elapsedOutsideMillis: Long
    ): Boolean {
        // Return true if either the engine explicitly marked it as blocked
        // OR if the local elapsed timer has exceeded the allowed manual window (15s).
        return isBlocked || elapsedOutsideMillis > 15_000
    }
}
