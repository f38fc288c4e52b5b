/*
 * Serializes to a JSON object with one required code string.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OverrideCodeRequest(val code: String)
