package policy

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Decides whether "right now" falls inside a daily `HH:mm–HH:mm` schedule on an
 * allowed-day set. Pure (takes an explicit instant + zone), including windows
 * that wrap midnight (e.g. a 22:00–07:00 bedtime).
 *
 * Conventions:
 *  - A null start or end means no window → never in window.
 *  - [days] empty means every day of the week.
 *  - start == end is treated as a **zero-length** window → never in window (it
 *    does not silently block the entire day).
 *  - For a wrapping window (start > end, e.g. 22:00–07:00) the [days] test is
 *    applied to the day the window **starts** on: 21:30 Saturday with a
 *    Saturday-allowed wrapping window is inside; 02:00 Sunday (inside the
 *    Saturday→Sunday wrap, belonging to a Saturday-started window) is inside.
 */
object ScheduleWindow {

    fun isInWindow(
        start: LocalTime?,
        end: LocalTime?,
        days: Set<DayOfWeek>,
        epochMillis: Long,
        zone: ZoneId,
    ): Boolean {
        // Both endpoints must be present: a half-specified window is treated
        // as no window.
        if (start == null || end == null) return false
        if (start == end) return false            // zero-length → never active
        // Local time and weekday come from the zone's own rules, including daylight-saving shifts.
        val zdt = Instant.ofEpochMilli(epochMillis).atZone(zone)
        val time = zdt.toLocalTime()
        val today = zdt.dayOfWeek
        // An empty set means every weekday qualifies.
        val applies: (DayOfWeek) -> Boolean = { days.isEmpty() || it in days }

        // The same-day window is half-open: for 09:00–17:00, 09:00 is inside and 17:00 is outside.
        return if (start.isBefore(end)) {
            // Same-day window: condition the [days] test on the current day.
            applies(today) && !time.isBefore(start) && time.isBefore(end)
        } else {
            // Wrapping window. Two halves:
            //  - tail: time ≥ start  → within the window that started TODAY.
            //  - head: time < end    → within the window that started YESTERDAY,
            //                          which spilled past midnight into today;
            //                          that yesterday-started window must be
            //                          allowed on YESTERDAY's weekday.
            (!time.isBefore(start) && applies(today)) ||
                (time.isBefore(end) && applies(today.minus(1)))
        }
    }
}
