/*
 * Reply with hostname, server clock and timezone; absent keys decode as null.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartbeatResponse(
    val dohHostname: String? = null,
    val serverNowEpochMillis: Long? = null,
    val familyTimezone: String? = null,
)
