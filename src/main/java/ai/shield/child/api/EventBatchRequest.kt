/*
 * Wraps a list of DeviceEvent values so they serialize together as one JSON object.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EventBatchRequest(
    val events: List<DeviceEvent>,
)
