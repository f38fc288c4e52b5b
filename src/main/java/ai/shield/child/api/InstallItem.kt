/*
 * One package record for JSON; Moshi fails decoding if packageName, action or occurredAt is
 * missing.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InstallItem(
    val packageName: String,
    val appLabel: String?,
    val action: String,
    val occurredAt: String,
    val installerPackage: String? = null,
)
