/*
 * Decodes a version number; an absent version key yields 0.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PolicyVersionDto(val version: Long = 0L)
