/*
 * Turns a PolicySnapshot and a usage snapshot into blocking decisions for one package
 * (evaluatePackage), for the whole device (evaluateDevice) and for each listed app
 * (buildAppStates). Schedule fields arrive as time strings and day numbers and are converted by
 * parseTime and toDaysOfWeek into ScheduleWindow and FocusSchedule inputs. The final per-package
 * cap check is handed to UsageCaps.evaluateCap. Nothing is stored; the caller supplies the current
 * time and zone on every call.
 */
package policy

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZoneId

/**
 * Shared evaluator for blocking decisions. Pure Kotlin, no Android dependencies.
 */
object UsageEvaluator {

    // ---- State models ----

    data class DeviceState(
        val allowed: Boolean,
        val reason: String?,
        val paused: Boolean,
        val bedtimeActive: Boolean,
        val windowReason: String?,
        val dailyLimitMinutes: Int,
        val usedMinutes: Int,
        val remainingMinutes: Int?
    )

    data class AppState(
        val pkg: String,
        val label: String?,
        val limitMinutes: Int,
        val usedMinutes: Int,
        val remainingMinutes: Int?,
        val blocked: Boolean,
        val reason: String?
    )

    // ---- Main evaluation entry point ----

    fun evaluatePackage(
        s: PolicySnapshot,
        pkg: String,
        ownPackage: String,
        usage: UsageCaps.UsageSnapshot,
        nowMillis: Long,
        zone: ZoneId,
        isSystemApp: (String) -> Boolean = { false }
    ): UsageCaps.CapDecision {
        // Always allow our own app and system apps
        if (SystemAppChecker.isOwnOrSystemApp(pkg, ownPackage, isSystemApp)) {
            // Own and system packages get a non-blocking decision before any policy is read, so
            // even an explicit block entry has no effect on them.
            return UsageCaps.CapDecision(false, null)
        }

        // Check explicit block first (applies regardless of allowlist)
        if (s.appLimits.any { it.pkg == pkg && it.blocked }) {
            // An explicit block outranks the allowlist, bedtime, focus and every cap.
            return UsageCaps.CapDecision(true, "app_limit")
        }

        // Determine if app is allowlisted
        val allowlisted = pkg in s.allowlist

        // For non-allowlisted apps, check time-based restrictions
        if (!allowlisted) {
            // Check bedtime
            if (isBedtime(s, nowMillis, zone)) {
                // Bedtime is checked before focus and school hours, so it supplies the reason when
                // both apply.
                return UsageCaps.CapDecision(true, "bedtime")
            }

            // Check focus mode / school hours
            val windowDecision = evaluateFocus(s, nowMillis, zone)
            if (windowDecision.block) {
                // The reason here is one of "focus_exam", "focus_homework" or "school_hours".
                return UsageCaps.CapDecision(true, windowDecision.reason)
            }
        }

        // Build PolicyLimits for cap evaluation
        val policyLimits = UsageCaps.PolicyLimits(
            dailyTotalMinutes = if (allowlisted) 0 else s.dailyMinutes,
            perAppMinutes = if (allowlisted) {
                // Allowlisted packages skip the time windows above and reach evaluateCap with a
                // zero daily total and no per-app limits.
                emptyMap()
            } else {
                // Entries with a limit of 0 or less get no per-app cap; if one package appears
                // twice, associate keeps the last entry.
                s.appLimits
                    .filter { !it.blocked && it.limitMinutes > 0 }
                    .associate { it.pkg to it.limitMinutes }
            }
        )

        // Use existing evaluateCap from UsageCaps
        return UsageCaps.evaluateCap(pkg, usage, policyLimits)
    }

    // ---- Device-level evaluation ----

    fun evaluateDevice(
        s: PolicySnapshot,
        usage: UsageCaps.UsageSnapshot,
        nowMillis: Long,
        zone: ZoneId,
        pausedFlag: Boolean
    ): DeviceState {
        // Paused when the caller's flag is set or the snapshot's pause has not yet expired.
        val pausedLocally = pausedFlag || isPaused(s.paused, s.pausedUntilMillis, nowMillis)
        val bedtime = isBedtime(s, nowMillis, zone)
        val windowDecision = evaluateFocus(s, nowMillis, zone)
        val limit = s.dailyMinutes.coerceAtLeast(0)
        val used = usage.totalForegroundMinutes
        // No daily limit gives null; for example, a limit of 60 with 75 used gives 0, never a
        // negative number.
        val remaining = if (limit > 0) (limit - used).coerceAtLeast(0) else null

        // Priority order: Paused -> Bedtime -> Focus/Window -> Daily Cap
        val reason = when {
            pausedLocally -> "paused"
            bedtime -> "bedtime"
            // Unlike evaluatePackage, this ignores the allowlist and per-app limits.
            windowDecision.block -> windowDecision.reason
            // Reaching the limit counts: a limit of 60 with 60 used gives "daily_cap".
            limit > 0 && used >= limit -> "daily_cap"
            else -> null
        }
        val allowed = reason == null

        return DeviceState(
            allowed = allowed,
            reason = reason,
            paused = pausedLocally,
            bedtimeActive = bedtime,
            windowReason = windowDecision.reason,
            dailyLimitMinutes = limit,
            usedMinutes = used,
            remainingMinutes = remaining
        )
    }

    // True when the daily cap applies and today's usage has reached it
    fun isOverDailyCap(s: PolicySnapshot, usage: UsageCaps.UsageSnapshot, capEnabled: Boolean): Boolean {
        // A dailyMinutes of 0 or less means no cap, whatever capEnabled is.
        return capEnabled && s.dailyMinutes > 0 && usage.totalForegroundMinutes >= s.dailyMinutes
    }

    fun buildAppStates(s: PolicySnapshot, usage: UsageCaps.UsageSnapshot): List<AppState> {
        return s.appLimits.map {
            // A package missing from the usage map counts as 0 minutes used.
            val used = usage.perAppForegroundMinutes[it.pkg] ?: 0
            // Example: a limit of 30 with 12 used leaves 18; blocked or unlimited apps get null.
            val remaining = if (!it.blocked && it.limitMinutes > 0) {
                (it.limitMinutes - used).coerceAtLeast(0)
            } else null
            val reason = when {
                // "app_limit" wins over "app_cap", and blocked below is true for either reason.
                it.blocked -> "app_limit"
                it.limitMinutes > 0 && used >= it.limitMinutes -> "app_cap"
                else -> null
            }
            AppState(
                pkg = it.pkg,
                label = it.label,
                limitMinutes = it.limitMinutes,
                usedMinutes = used,
                remainingMinutes = remaining,
                blocked = reason != null,
                reason = reason
            )
        }
    }

    // ---- Helpers ----

    // 0 is treated as Sunday; invalid day numbers are skipped
    private fun toDaysOfWeek(daysInput: List<Int>): Set<DayOfWeek> {
        // Example: [0, 1, 9] gives {SUNDAY, MONDAY}; DayOfWeek.of throws for 9, and runCatching
        // turns that into a dropped entry. Both 0 and 7 map to Sunday, and the set removes
        // duplicates.
        return daysInput.mapNotNull { dayInt ->
            runCatching {
                DayOfWeek.of(if (dayInt == 0) 7 else dayInt)
            }.getOrNull()
        }.toSet()
    }

    fun isPaused(paused: Boolean, pausedUntilMillis: Long?, now: Long): Boolean {
        // A pause with no end time lasts indefinitely; an end time is exclusive, so now equal to
        // pausedUntilMillis is no longer paused.
        return paused && (pausedUntilMillis == null || now < pausedUntilMillis)
    }

    fun isBedtime(s: PolicySnapshot, now: Long, zone: ZoneId): Boolean = ScheduleWindow.isInWindow(
        start = parseTime(s.bedtimeStart),
        end = parseTime(s.bedtimeEnd),
        days = toDaysOfWeek(s.bedtimeDays),
        epochMillis = now,
        zone = zone
    )

    /**
     * Blank or unparseable text gives null; the value is trimmed and must be in ISO form such as
     * "07:30" or "07:30:15", so "7:30" fails.
     */
    fun parseTime(value: String?): LocalTime? =
        value?.takeIf(String::isNotBlank)
            ?.let { raw -> runCatching { LocalTime.parse(raw.trim()) }.getOrNull() }

    fun evaluateFocus(s: PolicySnapshot, now: Long, zone: ZoneId): FocusSchedule.WindowDecision {
        // A school window whose start or end does not parse is dropped entirely instead of being
        // evaluated.
        val schoolWindows = s.schoolHours.mapNotNull { wire ->
            val start = parseTime(wire.start) ?: return@mapNotNull null
            val end = parseTime(wire.end) ?: return@mapNotNull null
            FocusSchedule.SchoolHoursWindow(
                start = start,
                end = end,
                days = toDaysOfWeek(wire.days),
                active = wire.active
            )
        }
        val focus = s.focus?.let {
            FocusSchedule.FocusWindow(
                startsAtMillis = it.startsAtMillis,
                endsAtMillis = it.endsAtMillis,
                exam = it.exam,
                cancelled = it.cancelled
            )
        }
        // evaluateWindows checks focus before school hours, so an active focus session supplies
        // the reason.
        return FocusSchedule.evaluateWindows(schoolWindows, focus, now, zone)
    }

}
