/*
 * Decoded reply of counts, hostname and token; any missing JSON key leaves null.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EventBatchResponse(
    val accepted: Int? = null,
    val rejected: Int? = null,
    val total: Int? = null,
    val dohHostname: String? = null,
    val deviceToken: String? = null,
)
