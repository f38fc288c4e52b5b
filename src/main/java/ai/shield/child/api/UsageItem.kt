package ai.shield.child.api

import com.squareup.moshi.JsonClass

/**
 * Today's foreground time of one app, in whole seconds.
 */
@JsonClass(generateAdapter = true)
data class UsageItem(val packageName: String, val foregroundSeconds: Long)
