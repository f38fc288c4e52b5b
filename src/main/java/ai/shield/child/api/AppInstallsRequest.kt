/*
 * Request body wrapping a list of install items for upload.
 */
package ai.shield.child.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppInstallsRequest(val items: List<InstallItem>)
