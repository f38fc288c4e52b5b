/*
 * JSON reply carrying the device token, the device, child and tenant identifiers, and the
 * dohHostname value.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EnrollResponse(
    val deviceToken: String,
    val deviceId: String,
    val childId: String,
    val childName: String,
    val tenantId: String,
    val dohHostname: String,
)
