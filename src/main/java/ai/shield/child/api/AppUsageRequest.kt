/*
 * Request body pairing a date string with usage items for it.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) data class AppUsageRequest(val date: String, val items: List<UsageItem>)
