/*
 * Turns raw usage events into per-package foreground intervals and measures how much time they
 * cover. `buildIntervals` replays the events in time order. For each package it keeps the set of
 * open activity classes and the time the first one opened. When a package's set empties, it emits
 * an interval clipped to the window. Screen-off, keyguard and shutdown events close every open
 * span, and spans still open at the end close at `windowEnd`. `IntervalResult` then merges
 * overlapping intervals, so time shared by two intervals is counted once. `dayBounds` produces a
 * day window, and `lastEventTimes` is an independent scan of the same event list.
 */
package policy

import android.app.usage.UsageEvents
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.min

/**
 * Usage event stream -> per-package foreground intervals.
 * Handles duplicate resumes and several open activities of one package.
 */
object EventIntervals {

    /** [type] is a [UsageEvents.Event] event type. */
    data class Event(val pkg: String, val type: Int, val timestamp: Long, val cls: String) {
        override fun toString() = "Ev(pkg=$pkg, type=$type, ts=$timestamp, cls=$cls)"
    }

    data class Interval(val pkg: String, val start: Long, val end: Long)

    /**
     * Totals are recomputed from the interval list on every call; nothing is cached.
     */
    class IntervalResult(
        private val intervals: List<Interval>,
        /** True when the input had no events at all, as opposed to events that produced no intervals. */
        val noEvents: Boolean,
    ) {
        /**
         * Groups intervals by package in first-seen order, measures each group's union, and keeps
         * only packages whose total is above zero.
         */
        fun totalsByPackage(): Map<String, Long> {
            val grouped = LinkedHashMap<String, ArrayList<Interval>>()
            for (it in intervals) grouped.getOrPut(it.pkg){ArrayList<Interval>()}.add(it)

            val totals = LinkedHashMap<String, Long>()
            for (group in grouped) totals[group.key] = sumCoveredDuration(group.value)
            val out = LinkedHashMap<String, Long>()
            for (e in totals) if (e.value > 0L) out[e.key] = e.value
            return out
        }

        /** Wall-clock length of the union of intervals whose package passes [include]. */
        fun totalDurationFor(include: (String) -> Boolean): Long =
            sumCoveredDuration(intervals.filter{include(it.pkg)})

        /**
         * A sweep over intervals sorted by start that grows the current run while the next
         * interval starts at or before its end. For example, [0,10], [5,15], [20,25] give runs
         * 0..15 and 20..25, so 15 + 5 = 20. `Long.MIN_VALUE` marks that no run has started yet, so
         * an empty list returns 0.
         */
        private fun sumCoveredDuration(list: List<Interval>): Long {
            var covered = 0L
            var start = 0L
            var end = Long.MIN_VALUE
            for (iv in list.sortedWith(compareBy{it.start})) {
                if (iv.start <= end) {
                    if (iv.end > end) end = iv.end
                    continue
                }
                if (end != Long.MIN_VALUE) covered += end - start
                start = iv.start
                end = iv.end
            }
            if (end != Long.MIN_VALUE) covered += end - start
            return covered
        }
    }

    private class EventTimeComparator:Comparator<Event> {
        override fun compare(a: Event, b: Event): Int {
            return a.timestamp.compareTo(b.timestamp)
        }
    }

    /**
     * Drops both maps' entries for the package, then clips the span to the window and records it
     * only if it has positive length. For example, a span opened at 50 and closed at 150 in window
     * [100,200] becomes [100,150].
     */
    private fun closeOpenSpan(openClasses: HashMap<String, MutableSet<String>>, openSince: HashMap<String, Long>, windowStart: Long, windowEnd: Long, out:ArrayList<Interval>, pkg: String, closeAt: Long){
        openClasses.remove(pkg)
        val s = openSince.remove(pkg) ?: return
        val start = max(s, windowStart)
        val end = min(closeAt, windowEnd)
        if (end > start) out.add(Interval(pkg, start, end))
    }

    fun buildIntervals(events: List<Event>, windowStart: Long, windowEnd: Long, stillVisible: (String) -> Boolean): IntervalResult {
        // `sortedWith` is stable, so events with equal timestamps keep their input order.
        val ordered = events.sortedWith(EventTimeComparator())

        // Pre-pass: last PAUSED or STOPPED per (pkg,cls) — used to decide whether a "stale" activity is really gone.
        val lastStops = HashMap<String, Long>()
        // Because the events are already sorted, later entries overwrite earlier ones, and each
        // `pkg|cls` key ends up with its last pause or stop.
        ordered.forEach{if (it.type == UsageEvents.Event.ACTIVITY_PAUSED || it.type == UsageEvents.Event.ACTIVITY_STOPPED) lastStops[it.pkg + "|" + it.cls] = it.timestamp}

        val openClasses = HashMap<String, MutableSet<String>>()
        val openSince = HashMap<String, Long>()
        val out = ArrayList<Interval>()

        for (e in ordered) {
            when (e.type) {
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    // A resume of this package: for every other open package that the caller does not
                    // report as still visible, drop its open activities that have no PAUSED/STOPPED
                    // after this point, and close that package's span once nothing is left open.
                    for (pkg in openClasses.keys.toList()){
                        if(pkg == e.pkg) continue
                        val set = openClasses[pkg] ?: continue
                        // With `<=`, a stop at exactly this resume time also counts as stale. For
                        // example, if activity A of package X opened at 10, Y resumes at 20, and
                        // A's last stop was at 5, A is dropped and X's span closes at 20. If A's
                        // last stop is at 30, A stays open and X overlaps Y.
                        val staleCheck = StaleActivityCheck(lastStops, pkg, e)
                        if (!stillVisible(pkg)) set.removeAll { staleCheck(it) }
                        if (set.isEmpty()) closeOpenSpan(openClasses, openSince, windowStart, windowEnd, out, pkg, closeAt = e.timestamp)
                    }
                    val set = openClasses.getOrPut(e.pkg){LinkedHashSet<String>()}
                    // The start time is set only when the set is empty, so a repeated resume of an
                    // already open package does not move its start; the set also absorbs duplicate
                    // class names.
                    if (set.isEmpty()) openSince[e.pkg] = e.timestamp
                    set.add(e.cls)
                }

                UsageEvents.Event.ACTIVITY_PAUSED, UsageEvents.Event.ACTIVITY_STOPPED -> {
                    // Remove the paused/stopped activity (an empty class name clears all of the
                    // package's activities) and close the span once none is left open.
                    val set = openClasses[e.pkg]
                    // A pause or stop for a package with no open span is ignored.
                    if (set != null) {
                        if (e.cls.isEmpty()) set.clear() else set.remove(e.cls)
                        if (set.isEmpty()) closeOpenSpan(openClasses, openSince, windowStart, windowEnd, out, e.pkg, closeAt = e.timestamp)
                    }
                }

                UsageEvents.Event.KEYGUARD_SHOWN, UsageEvents.Event.SCREEN_NON_INTERACTIVE, UsageEvents.Event.DEVICE_SHUTDOWN -> {
                    // Nothing is in the foreground any more, so close every open span. Work off a
                    // snapshot of keys so we can mutate during iteration.
                    for (pkg in openClasses.keys.toList()) {
                        closeOpenSpan(openClasses, openSince, windowStart, windowEnd, out, pkg, closeAt = e.timestamp)
                    }
                }

                // other event types are ignored
            }
        }

        // Spans still open when the events run out are closed at `windowEnd`.
        openClasses.keys.toList().forEach{closeOpenSpan(openClasses, openSince, windowStart, windowEnd, out, it, windowEnd)}
        // `noEvents` reflects the raw input, so events that all fall outside the window still
        // count as events.
        return IntervalResult(out, events.isEmpty())
    }

    // --- Window helpers -------------------------------------------------------

    fun dayBounds(day: LocalDate, zone: ZoneId, nowMillis: Long): Pair<Long, Long> {
        // `atStartOfDay(zone)` handles days that do not begin at midnight. For today the end is
        // `nowMillis`. For a future day the end falls before the start, so `closeOpenSpan` can
        // emit no interval.
        val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = min(nowMillis, day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli())
        return start to end
    }

    /** Per-package foreground totals within [windowStart, windowEnd]. */
    fun totalsByPackage(events: List<Event>, windowStart: Long, windowEnd: Long, stillVisible: (String) -> Boolean): Map<String, Long> {
        return buildIntervals(events, windowStart, windowEnd, stillVisible).totalsByPackage()
    }

    /** Latest resume or pause timestamp per package within [windowStart, windowEnd]. */
    fun lastEventTimes(events: List<Event>, windowStart: Long, windowEnd: Long): Map<String, Long> {
        // The input is not sorted, so the largest timestamp is kept. Both window ends are
        // inclusive, and STOPPED events are not considered.
        val m = HashMap<String, Long>()
        for (ev in events) {
            if (ev.type != UsageEvents.Event.ACTIVITY_RESUMED && ev.type != UsageEvents.Event.ACTIVITY_PAUSED) continue
            if (ev.timestamp !in windowStart..windowEnd) continue
            val cur = m[ev.pkg] ?: -1L
            if (ev.timestamp > cur) m[ev.pkg] = ev.timestamp
        }
        return m
    }

    /** True when the activity [cls] of [pkg] has no PAUSED/STOPPED after [event]. */
    private class StaleActivityCheck(private val lastStops: HashMap<String, Long>,
                                    private val pkg: String, private val event: Event) : (String) -> Boolean {
        /**
         * A class with no recorded pause or stop falls back to -1, so it counts as stale for any
         * non-negative resume time.
         */
        override fun invoke(cls: String): Boolean{
            val stopped = lastStops[pkg + "|" + cls] ?: -1L
            return stopped <= event.timestamp
        }
    }
}
