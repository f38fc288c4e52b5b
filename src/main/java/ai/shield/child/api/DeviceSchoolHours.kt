/*
 * Describes a school-hours window in JSON: start and end times, weekday numbers and an active
 * flag.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceSchoolHours(
    val startTime: String,
    val endTime: String,
    val daysOfWeek: List<Int> = emptyList(),
    val active: Boolean = true,
)
