// Stand-in for the device's tun (a Robolectric shadow of VpnService.Builder): the tun is the device's and
// Robolectric cannot configure one (addAddress reaches a libcore method it lacks). It records the
// configuration ShieldVpnService asks for and, like a device that refuses the tun, gives no descriptor.
package ai.shield.child.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    private fun record(line: String): VpnService.Builder {
        synchronized(lines) { lines += line }
        return builder
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = record("address $address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = record("route $address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String) = record("dns $address")

    @Implementation
    fun addDisallowedApplication(packageName: String) = record("disallowed $packageName")

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        record("establish")
        return null
    }

    companion object {
        /** Every configuration call, in order, across builders. */
        val lines = mutableListOf<String>()
    }
}
