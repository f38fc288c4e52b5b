/*
 * Bundles a pairing code with the device fingerprint, model, OS and app versions in one JSON body.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EnrollRequest(
    val pairingCode: String,
    val deviceFingerprint: String,
    val model: String,
    val osVersion: String,
    val appVersion: String,
)
