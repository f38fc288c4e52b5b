/*
 * Focus session window; every field is nullable, so absent JSON keys decode to null.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceFocusSession(
    val mode: String? = null,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val cancelledAt: String? = null,
)
