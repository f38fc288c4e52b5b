/*
 * Reports whether the device has at least one network that the system marks as having validated
 * internet access and that is not a VPN. Any exception during the lookup gives false.
 */
package policy

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkChecker {
    fun isOnlineWithoutVpn(ctx: Context): Boolean = runCatching {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.any { netw ->
            val caps = cm.getNetworkCapabilities(netw) ?: return@any false
            // Excluding VPN transports means that only an active tunnel never counts as being
            // online.
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }.getOrDefault(false)
}
