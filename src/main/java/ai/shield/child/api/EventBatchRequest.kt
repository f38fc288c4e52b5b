package ai.shield.child.api

import fe.g_2

/**
 * Wraps the events in one object; the list has no default and may be empty.
 */
@g_2(generateAdapter = true)
data class EventBatchRequest(
    val events: List<DeviceEvent>,
)
