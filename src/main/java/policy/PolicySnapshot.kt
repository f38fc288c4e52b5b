/*
 * Holds the policy as cached on the device, covering pause, bedtime, daily-cap, per-app and
 * scheduled-window settings, with nested types for list and window entries.
 */
package policy

/**
 * A dailyMinutes value of 0 means there is no cap, because PauseState reads usage only when the
 * value is above zero.
 */
data class PolicySnapshot(
    val fetchedAtMillis: Long = 0,
    val paused: Boolean = false,
    val pausedUntilMillis: Long? = null,
    val pausedNow: Boolean = false,
    val bedtimeStart: String? = null,
    val bedtimeEnd: String? = null,
    val bedtimeDays: List<Int> = emptyList(),
    val dailyMinutes: Int = 0,
    val tamperProtectionEnabled: Boolean = true,
    val appLimits: List<AppCap> = emptyList(),
    val allowlist: List<String> = emptyList(),
    val schoolHours: List<SchoolWindow> = emptyList(),
    val focus: FocusWindowSnap? = null,
) {
    data class AppCap(val pkg: String, val label: String?, val limitMinutes: Int, val blocked: Boolean)
    data class SchoolWindow(val start: String, val end: String, val days: List<Int>, val active: Boolean)
    data class FocusWindowSnap(val startsAtMillis: Long, val endsAtMillis: Long, val exam: Boolean, val cancelled: Boolean)
}
