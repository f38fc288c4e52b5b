package ai.shield.child.api

import com.squareup.moshi.JsonClass

/**
 * The device's FCM registration token.
 */
@JsonClass(generateAdapter = true)
data class PushTokenRequest(val token: String)
