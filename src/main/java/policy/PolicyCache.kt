/*
 * Stores the policy as JSON in DeviceStore's policyJson field and reads it back, using one shared
 * Moshi adapter built with Kotlin reflection.
 */
package policy

import ai.shield.child.data.DeviceStore
import android.content.Context
import child.core.AppLogger
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object PolicyCache {
    private val policyAdapter =
        Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build().adapter(PolicySnapshot::class.java)

    fun loadPolicy(ctx: Context): PolicySnapshot? {
        val raw = DeviceStore.get(ctx).policyJson ?: return null
        // Missing JSON and JSON that fails to parse both give null, so callers treat a corrupt
        // cache like having no policy.
        return runCatching { policyAdapter.fromJson(raw) }.getOrNull()
    }

    fun savePolicy(ctx: Context, policy: PolicySnapshot) {
        // Serialization or storage failures are logged and not thrown to the caller.
        runCatching {
            DeviceStore.get(ctx).policyJson = policyAdapter.toJson(policy)
        }.onFailure { AppLogger.warn("PolicyCache", "save failed", it) }
    }
}
