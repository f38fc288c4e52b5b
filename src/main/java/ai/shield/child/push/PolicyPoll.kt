package ai.shield.child.push

/** Policy poll scheduler + version reducer. A refresh is suppressed when the same version was
 *  already seen; errors back off exponentially, absent uses the longest interval, and all delays
 *  floor at MIN_MS. */
object PolicyPoll {
    const val MIN_MS = 60_000L
    const val MAX_MS = 300_000L
    const val BASE_MS = 75_000L
    const val JITTER_FRAC = 0.20

    sealed class Result {
      data class Version(val v: Long) : Result()
      object Absent : Result()
      object Failure : Result()
    }

    data class Step(val refresh: Boolean, val lastSeen: Long, val errors: Int, val absent: Boolean)

    /**
     * A negative lastSeen means no version seen yet, so any version then refreshes.
     */
    fun step(lastSeen: Long, errors: Int, r: Result): Step = when (r) {
        is Result.Version ->
            Step(refresh = !(lastSeen >= 0 && r.v == lastSeen), lastSeen = r.v, errors = 0, absent = false)
        Result.Absent -> Step(false, lastSeen, 0, absent = true)
        Result.Failure -> Step(false, lastSeen, (errors + 1).coerceAtMost(16), false)
    }

    fun delayMs(errors: Int, absent: Boolean, jitter: Double): Long {
        // Each error doubles the base, up to three shifts: 150000, 300000, then 600000 capped to
        // 300000.
        val base = when {
            absent -> MAX_MS
            errors <= 0 -> BASE_MS
            else -> (BASE_MS shl errors.coerceAtMost(3)).coerceAtMost(MAX_MS)
        }
        val j = jitter.coerceIn(-JITTER_FRAC, JITTER_FRAC)
        // At the -20% jitter limit BASE_MS gives exactly 60000, matching MIN_MS.
        return (base * (1.0 + j)).toLong().coerceAtLeast(MIN_MS)
    }

    /**
     * A kicked poll waits at least MIN_MS since the last poll; scheduled polls only need
     * connectivity.
     */
    fun shouldPoll(online: Boolean, sinceLastPollMs: Long, kicked: Boolean): Boolean =
        online && (!kicked || sinceLastPollMs >= MIN_MS)

    fun fetchGapMs(blackhole: Boolean): Long = if (blackhole) MIN_MS else MAX_MS
}
