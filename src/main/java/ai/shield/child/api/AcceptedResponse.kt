/*
 * Response body whose optional integer accepted field defaults to null when missing.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AcceptedResponse(val accepted: Int? = null)
