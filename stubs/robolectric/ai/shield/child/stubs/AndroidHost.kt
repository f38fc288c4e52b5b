// Stand-in for Android's part that Robolectric leaves out: Robolectric records the services a context starts
// or stops but runs none of them, does not create the androidx.startup provider, and has no validated
// network. AndroidHost creates and starts (or stops) the services the recorded intents name, as Android
// would, destroys those that stopped themselves, starts WorkManager, and brings a Wi-Fi network up.
package ai.shield.child.stubs

import android.app.Application
import android.app.Service
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

class AndroidHost(private val app: Application) {
    private val running = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /** Runs the recorded start and stop requests; returns the services that are running now. */
    fun deliver(): Map<String, Service> {
        val shadow = shadowOf(app)
        destroySelfStopped()
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = running.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            // Flags are always 0, the returned start mode is ignored and startId counts across all
            // services, whereas Android numbers each service's starts separately and acts on the
            // mode onStartCommand returns.
            controller.get().onStartCommand(intent, 0, ++startId)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            running.remove(intent.component!!.className)?.destroy()
        }
        destroySelfStopped()
        return running.mapValues { it.value.get() }
    }

    /** Android destroys a service that called stopSelf(). */
    private fun destroySelfStopped() {
        running.filterValues { shadowOf(it.get()).isStoppedBySelf }.forEach { (name, controller) ->
            running.remove(name)
            controller.destroy()
        }
    }

    /** Stops every service still running. */
    fun shutdown() {
        running.values.forEach { it.destroy() }
        running.clear()
    }

    /** A validated Wi-Fi network, as a device that is online has. */
    fun goOnline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    companion object {
        /** What Android's androidx.startup provider does at process start: initialises WorkManager once. */
        fun startWorkManager() {
            // runCatching swallows any failure here, whereas a provider that throws at process
            // start crashes the app on Android.
            runCatching {
                Robolectric.setupContentProvider(InitializationProvider::class.java, "ai.shield.child.androidx-startup")
            }
        }
    }
}
