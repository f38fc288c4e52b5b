package ai.shield.child.push

import ai.shield.child.data.DeviceStore
import child.core.AppLogger
import child.core.DiagnosticLog
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives pushes for the CHILD device. Shield commands are routed to
 * PolicyRefresh; other payloads are handed to Expo's own FCM handling.
 *
 * The route also takes into account whether the device is paired as a
 * child (see PushDispatch.route).
 */
class ShieldFcmService : ExpoFirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        // A failure creating the channels is swallowed so the service still starts.
        runCatching { PushChannels.ensure(applicationContext) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val command = data["command"]
        val type = data["type"]
        val paired = pairedAsChild()
        val route = PushDispatch.route(command, paired)
        // A read failure counts as false. The value only goes into the log line.
        val blackholed = runCatching {
            DeviceStore.get(applicationContext).blackholeSince > 0L
        }.getOrDefault(false)

        // Diagnostic breadcrumb for every received push.
        DiagnosticLog.log(
            applicationContext,
            "push",
            "received command=${command ?: "-"} type=${type ?: "-"} " +
                "route=$route blackholed=$blackholed",
        )

        when (route) {
            PushDispatch.Route.CHILD_REFRESH -> {
                runCatching { PolicyRefresh.onCommand(applicationContext, command) }
                    .onFailure { AppLogger.warn(TAG, "command failed", it) }
            }
            PushDispatch.Route.CHILD_LOCK -> runCatching {
                PolicyRefresh.lockNow(applicationContext)
            }.onFailure { AppLogger.warn(TAG, "lock failed", it) }
            PushDispatch.Route.EXPO -> runCatching {
                // Only the EXPO route reaches Expo's handler. Shield routes never call super.
                super.onMessageReceived(message) // Expo's own notification/event handling
            }.onFailure { AppLogger.warn(TAG, "expo handling failed", it) }
            else -> {
                // Any other route is ignored.
            }
        }
    }

    override fun onNewToken(token: String) {
        // Only a device paired as a child registers its token through
        // PushRegistrar.
        if (pairedAsChild()) {
            // Registration runs on the shared companion scope, so onNewToken returns without
            // waiting for it.
            scope.launch {
                runCatching { PushRegistrar.register(applicationContext, token) }
                    .onFailure { AppLogger.warn(TAG, "token registration failed", it) }
            }
        }
        // Expo's token handling runs whether or not the device is paired. A failure here does not
        // affect the registration started above.
        runCatching { super.onNewToken(token) } // Expo's own token handling
            .onFailure { AppLogger.warn(TAG, "expo onNewToken failed", it) }
    }

    /**
     * Any failure reading DeviceStore counts as not paired, for both routing and token
     * registration.
     */
    private fun pairedAsChild(): Boolean = runCatching {
        DeviceStore.get(applicationContext).isEnrolled
    }.getOrDefault(false)

    private companion object {
        const val TAG = "FcmService"
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
