package ai.shield.child.api

import fe.g_2

/**
 * Only startTime and endTime are required; daysOfWeek defaults to empty and active to true.
 */
@g_2(generateAdapter = true)
data class DeviceSchoolHours(
    val startTime: String,
    val endTime: String,
    val daysOfWeek: List<Int> = emptyList(),
    val active: Boolean = true,
)
