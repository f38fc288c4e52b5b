/*
 * Decides whether a given instant falls in a blocking window. An active focus session is checked
 * first, then the recurring school-hours windows. evaluateWindows calls findActiveFocus and then
 * isInSchoolHours, and turns the first match into a WindowDecision with reason "focus_exam",
 * "focus_homework" or "school_hours"; with no match it returns no block and a null reason. All
 * functions are pure and take the time and zone from the caller.
 */
package policy

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

object FocusSchedule {
    data class SchoolHoursWindow(
        val start: LocalTime,
        val end: LocalTime,
        val days: Set<DayOfWeek>,
        val active: Boolean
    )

    data class FocusWindow(
        val startsAtMillis: Long,
        val endsAtMillis: Long,
        val exam: Boolean,
        val cancelled: Boolean
    )

    data class WindowDecision(
        val block: Boolean,
        val reason: String?
    )

    /**
     * A focus window is active over the half-open range from start to end and never when
     * cancelled, so now equal to endsAtMillis already gives null.
     */
    fun findActiveFocus(focus: FocusWindow?, now: Long): FocusWindow? =
        focus?.takeIf {
            !it.cancelled &&
                now >= it.startsAtMillis &&
                now < it.endsAtMillis
        }

    fun evaluateWindows(
        schoolHours: List<SchoolHoursWindow>,
        focus: FocusWindow?,
        now: Long,
        zone: ZoneId
    ): WindowDecision {
        val activeFocus = findActiveFocus(focus, now)
        return when {
            activeFocus != null -> WindowDecision(
                block = true,
                reason = if (activeFocus.exam) "focus_exam" else "focus_homework"
            )
            // School hours are only consulted when no focus session is active, so an exam during
            // school hours reports "focus_exam".
            isInSchoolHours(schoolHours, now, zone) -> WindowDecision(
                block = true,
                reason = "school_hours"
            )
            else -> WindowDecision(block = false, reason = null)
        }
    }

    fun isInSchoolHours(
        windows: List<SchoolHoursWindow>,
        now: Long,
        zone: ZoneId
    ): Boolean {
        if (windows.isEmpty()) return false else {
            // Day and time are read in the given zone, so the same instant can land on a different
            // weekday in another zone.
            val ts: ZonedDateTime = Instant.ofEpochMilli(now).atZone(zone)
            val day = ts.dayOfWeek
            val time = ts.toLocalTime()
            return windows.any { w ->
                if (!w.active) return@any false
                // An empty days set means the window applies on every day.
                if (w.days.isNotEmpty() && day !in w.days) return@any false
                // Example: 08:00–15:00 matches 08:00 but not 15:00; a 22:00–06:00 window takes the
                // else branch and matches 23:00 and 05:00. Equal start and end also take the else
                // branch and match all day.
                if (w.start.isBefore(w.end)) {
                    !time.isBefore(w.start) && time.isBefore(w.end)
                } else {
                    // Window wraps past midnight
                    !time.isBefore(w.start) || time.isBefore(w.end)
                }
            }
        }
    }
}
