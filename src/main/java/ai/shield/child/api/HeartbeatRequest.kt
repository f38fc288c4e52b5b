/*
 * JSON body with appVersion, batteryPct and networkType, none of them nullable.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartbeatRequest(
    val appVersion: String,
    val batteryPct: Int,
    val networkType: String,
)
