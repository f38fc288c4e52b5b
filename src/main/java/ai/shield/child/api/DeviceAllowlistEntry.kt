/*
 * Allowlist entry identifying one app by its package name string.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) data class DeviceAllowlistEntry(val appPackage: String)
