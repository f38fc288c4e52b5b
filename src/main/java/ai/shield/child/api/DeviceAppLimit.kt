/*
 * Per-package app rule; label and daily minutes may be null, and blocked defaults to false.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceAppLimit(
    val appPackage: String,
    val appLabel: String? = null,
    val dailyMinutes: Int? = null,
    val blocked: Boolean = false,
)
