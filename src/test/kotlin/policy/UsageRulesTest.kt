/*
 * Pins the family-policy rules to fixed Saturday instants in UTC: caps, windows that run past
 * midnight, exam focus over school hours, a package's rule order and the device-wide result, and
 * how usage events add up per package. The next day is reached by adding 86_400_000 ms to a sat()
 * instant. The shared snapshot has 100 used in all and 30 by game.
 */
package policy

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import policy.UsageCaps.UsageSnapshot

class UsageRulesTest {
    private val utc = ZoneId.of("UTC")

    /** Saturday 2026-12-12 at [h]:[m] UTC. */
    private fun sat(h: Int, m: Int = 0) = ZonedDateTime.of(2026, 12, 12, h, m, 0, 0, utc).toInstant().toEpochMilli()

    private val usage = UsageSnapshot(100, mapOf("game" to 30))

    @Test
    fun capsBlockAtTheExactLimit() {
        // A limit equal to use already blocks. With game at 30 of 30 and the day at 100 of 100,
        // the app cap is the reason given.
        assertEquals(UsageCaps.CapDecision(true, "app_cap"), UsageCaps.evaluateCap("game", usage, UsageCaps.PolicyLimits(100, mapOf("game" to 30))))
        assertEquals(UsageCaps.CapDecision(true, "daily_cap"), UsageCaps.evaluateCap("game", usage, UsageCaps.PolicyLimits(100, mapOf("game" to 31))))
        // With the daily limit at 101 and game's limit at 0, nothing blocks, so a per-app limit of
        // 0 does not block here.
        assertEquals(UsageCaps.CapDecision(false, null), UsageCaps.evaluateCap("game", usage, UsageCaps.PolicyLimits(101, mapOf("game" to 0))))
    }

    @Test
    fun windowsWrapPastMidnightOnTheStartDay() {
        val night = LocalTime.of(22, 0) to LocalTime.of(7, 0)
        val saturday = setOf(DayOfWeek.SATURDAY)
        // Days name the day a window starts. Saturday 23:00 and Sunday 06:59 lie in the night that
        // starts Saturday at 22:00. Saturday 06:59 lies in Friday's night, whose day is not in the
        // set.
        assertTrue(ScheduleWindow.isInWindow(night.first, night.second, saturday, sat(23), utc))
        assertTrue(ScheduleWindow.isInWindow(night.first, night.second, saturday, sat(6, 59) + 86_400_000L, utc)) // Sunday morning
        assertEquals(false, ScheduleWindow.isInWindow(night.first, night.second, saturday, sat(6, 59), utc)) // Friday's night
        assertEquals(false, ScheduleWindow.isInWindow(night.first, night.second, emptySet(), sat(7), utc))
        // A window whose start equals its end covers no time at all.
        assertEquals(false, ScheduleWindow.isInWindow(LocalTime.NOON, LocalTime.NOON, emptySet(), sat(12), utc))
        // The start is inclusive and the end exclusive, and an empty day set puts no limit on the
        // day.
        assertTrue(ScheduleWindow.isInWindow(LocalTime.of(9, 0), LocalTime.of(17, 0), emptySet(), sat(9), utc))
        assertEquals(false, ScheduleWindow.isInWindow(LocalTime.of(9, 0), LocalTime.of(17, 0), emptySet(), sat(17), utc))
    }

    @Test
    fun focusOutranksSchoolHours() {
        val school = listOf(FocusSchedule.SchoolHoursWindow(LocalTime.of(8, 0), LocalTime.of(14, 0), setOf(DayOfWeek.SATURDAY), true))
        assertEquals("school_hours", FocusSchedule.evaluateWindows(school, null, sat(9), utc).reason)
        assertEquals(false, FocusSchedule.evaluateWindows(school.map { it.copy(active = false) }, null, sat(9), utc).block)
        assertEquals(false, FocusSchedule.evaluateWindows(school, null, sat(9) + 86_400_000L, utc).block)
        val exam = FocusSchedule.FocusWindow(sat(8), sat(10), exam = true, cancelled = false)
        // Inside both windows the focus reason wins.
        assertEquals("focus_exam", FocusSchedule.evaluateWindows(school, exam, sat(9), utc).reason)
        assertEquals("school_hours", FocusSchedule.evaluateWindows(school, exam, sat(10), utc).reason) // the end is exclusive
        assertEquals("school_hours", FocusSchedule.evaluateWindows(school, exam.copy(cancelled = true), sat(9), utc).reason)
    }

    @Test
    fun packageRulesInOrder() {
        // Days are numbered with 0 as Sunday and 6 as Saturday. The shared snapshot has already
        // used all 100 daily units.
        val policy = PolicySnapshot(
            bedtimeStart = "21:00", bedtimeEnd = "07:00", bedtimeDays = listOf(6), dailyMinutes = 100,
            appLimits = listOf(PolicySnapshot.AppCap("chat", null, 0, true), PolicySnapshot.AppCap("game", null, 60, false)),
            allowlist = listOf("chat", "school"),
            schoolHours = listOf(PolicySnapshot.SchoolWindow("08:00", "14:00", listOf(0, 6), true)),
        )
        fun eval(pkg: String, at: Long) = UsageEvaluator.evaluatePackage(policy, pkg, "own", usage, at, utc).reason
        assertEquals("app_limit", eval("chat", sat(12))) // a blocked app stays blocked though allowlisted
        assertEquals(null, eval("own", sat(23)))
        assertEquals("bedtime", eval("game", sat(23)))
        assertEquals(null, eval("school", sat(23)))
        assertEquals("school_hours", eval("game", sat(9)))
        assertEquals("school_hours", eval("game", sat(9) + 86_400_000L)) // day 0 is Sunday
        // At 15:00 school and bedtime are over and game has used 30 of its 60, so only the daily
        // 100 of 100 is left to block.
        assertEquals("daily_cap", eval("game", sat(15)))

        val device = UsageEvaluator.evaluateDevice(policy, usage, sat(23), utc, pausedFlag = false)
        assertEquals("bedtime" to 0, device.reason to device.remainingMinutes)
        // The paused flag is reported over bedtime.
        assertEquals("paused", UsageEvaluator.evaluateDevice(policy, usage, sat(23), utc, pausedFlag = true).reason)
        assertEquals("daily_cap", UsageEvaluator.evaluateDevice(policy, usage, sat(15), utc, false).reason)
        assertEquals(false, UsageEvaluator.isOverDailyCap(policy, usage, capEnabled = false))
    }

    @Test
    fun intervalsUnionActivitiesAndCloseStaleOnes() {
        fun ev(pkg: String, type: Int, t: Long, cls: String = "A") = EventIntervals.Event(pkg, type, t, cls)
        // Traced: a's two classes open at 0 and 10 and close at 20 and 30, joined into one span of
        // 30. b runs 40 to 50 for 10, and c runs 50 to 70 for 20. d runs from 90 to the window's
        // end at 100 for 10.
        val events = listOf(
            ev("a", 1, 0), ev("a", 1, 10, "B"), ev("a", 2, 20), ev("a", 2, 30, "B"), // two activities: one span 0..30
            ev("b", 1, 40), ev("c", 1, 50), // b never paused: closed when c comes up
            ev("c", 16, 70), // screen off closes c
            ev("d", 1, 90),
        )
        val totals = EventIntervals.buildIntervals(events, 0, 100) { false }.totalsByPackage()
        assertEquals(mapOf("a" to 30L, "b" to 10L, "c" to 20L, "d" to 10L), totals)
        // With b visible, c's start does not close it, so b runs from 40 to 100.
        val visible = EventIntervals.buildIntervals(events.take(6), 0, 100) { it == "b" }.totalsByPackage()
        assertEquals(60L, visible["b"]) // still visible: left open to the window's end
        assertTrue(EventIntervals.buildIntervals(emptyList(), 0, 100) { false }.noEvents)
        // A span from -50 to 40 is clipped at the window's start of 0, leaving 40.
        val clipped = EventIntervals.buildIntervals(listOf(ev("a", 1, -50), ev("a", 2, 40)), 0, 100) { false }
        assertEquals(40L, clipped.totalDurationFor { true })
    }
}
