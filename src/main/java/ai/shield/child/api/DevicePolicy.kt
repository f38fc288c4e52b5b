/*
 * Carries a device's pause, bedtime, daily screen-time and tamper-protection settings as one JSON
 * value.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

/**
 * Moshi's generated adapter fills any field missing from the JSON with its Kotlin default.
 */
@JsonClass(generateAdapter = true)
data class DevicePolicy(
    val internetPaused: Boolean = false,
    val paused: Boolean = false,
    val pausedUntil: String? = null,
    val bedtimeEnabled: Boolean = true,
    val bedtimeStart: String? = null,
    val bedtimeEnd: String? = null,
    val bedtimeDays: List<Int>? = null,
    val dailyScreenTimeMinutes: Int? = null,
    val tamperProtectionEnabled: Boolean = true,
    val pausedNow: Boolean = false,
)
