package ai.shield.child.api

import fe.g_2

/**
 * Every field is a non-null string without a default, so none can be left out.
 */
@g_2(generateAdapter = true)
data class EnrollResponse(
    val deviceToken: String,
    val deviceId: String,
    val childId: String,
    val childName: String,
    val tenantId: String,
    val dohHostname: String,
)
