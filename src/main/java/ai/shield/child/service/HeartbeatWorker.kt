/*
 * Sends one heartbeat and applies the reply, then refreshes the policy. The reply's DoH host and
 * family zone are stored only when not blank. The server clock is passed to TrustedTimeGuard. A
 * REPAIR verdict raises needsRepair. The policy refresh runs whether the heartbeat succeeded or
 * failed, so it is not held back by a heartbeat failure.
 */
package ai.shield.child.service

import ai.shield.child.api.ApiClient
import ai.shield.child.api.HeartbeatRequest
import ai.shield.child.api.NetResult
import ai.shield.child.api.safeCall
import ai.shield.child.data.DeviceStore
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import child.core.PolicyHelper
import java.time.Instant
import policy.PolicyFetcher
import policy.TrustedTimeGuard

/**
 * The heartbeat: tells the backend the device is alive, takes the server's clock, the family's
 * zone and the DoH host from the reply, then refreshes the policy.
 */
object HeartbeatWorker {
    private const val TAG = "Heartbeat"

    suspend fun runOnce(ctx: Context) {
        val app = ctx.applicationContext
        val store = DeviceStore.get(app)
        // An unpaired device sends nothing and does not refresh the policy either.
        if (!store.isEnrolled) return
        val request = HeartbeatRequest(appVersion(app), batteryPct(app), networkType(app))
        when (val result = safeCall(TAG) { ApiClient.get(app).heartbeat(request) }) {
            is NetResult.Success -> {
                val reply = result.value
                reply.dohHostname?.takeIf { it.isNotBlank() }?.let { store.dohHostname = it }
                reply.familyTimezone?.takeIf { it.isNotBlank() }?.let { store.familyTimezone = it }
                // Passes the server's clock to TrustedTimeGuard, which the feed uploader's
                // trusted-time reads depend on.
                reply.serverNowEpochMillis?.let { TrustedTimeGuard.applyOffset(app, it) }
                // Wall-clock time of success, in ISO-8601. It stays unchanged when the heartbeat
                // fails.
                store.lastHeartbeatAt = Instant.now().toString()
            }
            is NetResult.HttpError ->
                if (PolicyHelper.classifyResponse(result.code) == PolicyHelper.ResponseAction.REPAIR) {
                    store.needsRepair = true
                }
            else -> {}
        }
        // Runs after success, HTTP errors and network failures alike.
        PolicyFetcher.refreshPolicy(app)
    }

    private fun appVersion(ctx: Context): String =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "unknown"

    /**
     * BatteryManager returns Int.MIN_VALUE when the property is unsupported. That value, or any
     * failure, is reported as -1.
     */
    private fun batteryPct(ctx: Context): Int =
        runCatching {
            (ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        }.getOrNull()?.takeIf { it != Int.MIN_VALUE } ?: -1

    /**
     * With no active network the result is "none". A failed lookup, such as a missing permission,
     * gives "unknown". Wi-Fi is checked first, so a network with several transports reports
     * "wifi".
     */
    private fun networkType(ctx: Context): String = runCatching {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching "none"
        when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }.getOrDefault("unknown")
}
