package ai.shield.child.api

import fe.g_2

/**
 * All five fields are non-null strings with no defaults, so each must be supplied.
 */
@g_2(generateAdapter = true)
data class EnrollRequest(
    val pairingCode: String,
    val deviceFingerprint: String,
    val model: String,
    val osVersion: String,
    val appVersion: String,
)
