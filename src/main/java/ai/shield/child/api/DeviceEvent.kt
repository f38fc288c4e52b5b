/*
 * Event with type, timestamp string, child id and a free-form payload map.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceEvent(
    val type: String,
    val occurredAt: String,
    val childId: String,
    val payload: Map<String, Any>,
)
