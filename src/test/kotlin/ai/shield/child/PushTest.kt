/*
 * Drives ShieldFcmService with data messages whose only key is "command", and checks what each
 * command changes on a paired device. Those changes are the kill-switch flag and last recorded
 * command in DeviceStore, the cached pause, and a device lock through an active device admin. Each
 * test starts from freshDevice and pairs against a BackendStandIn where the server must answer,
 * then waits for background refresh work before that backend closes. Token handling is checked
 * through onNewToken and PushRegistrar, which must send each token only once per subject.
 */
package ai.shield.child

import ai.shield.child.admin.DeviceAdminReceiver
import ai.shield.child.push.PushRegistrar
import ai.shield.child.push.ShieldFcmService
import ai.shield.child.stubs.BackendStandIn
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.os.Bundle
import child.core.DiagnosticLog
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import policy.PolicyCache
import policy.PolicySnapshot

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshDevice()
    }

    /**
     * Builds a message whose data holds just the command, under the "command" key.
     */
    private fun push(command: String) = RemoteMessage(Bundle().apply { putString("command", command) })

    @Test
    fun pushCommandsRouteToRefreshLockOrExpo() {
        BackendStandIn().use { backend ->
            val store = pair(app, backend.baseUrl)
            // A pause with no end, so the later RESUME can be seen clearing it in the cache.
            cachePolicy(app, PolicySnapshot(paused = true, pausedUntilMillis = Long.MAX_VALUE))
            val service = Robolectric.buildService(ShieldFcmService::class.java).create().get()

            service.onMessageReceived(push("KILL_SWITCH"))
            assertTrue(store.killSwitchLocal)
            assertEquals("KILL_SWITCH", store.lastPushCommand)

            service.onMessageReceived(push("RESUME"))
            assertEquals(false, store.killSwitchLocal)
            assertEquals(false, PolicyCache.loadPolicy(app)!!.paused)

            service.onMessageReceived(push("SAY_HELLO")) // Expo's: nothing applied here
            // lastPushCommand still holds RESUME, so a command not routed to the child is not
            // recorded either.
            assertEquals("RESUME", store.lastPushCommand)

            // Makes this app's receiver the active device admin, which the lock route needs before
            // it logs "LOCK_DEVICE locked".
            shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(DeviceAdminReceiver.componentName(app))
            service.onMessageReceived(push("LOCK_DEVICE"))
            assertTrue(DiagnosticLog.readLog(app).any { it.endsWith("LOCK_DEVICE locked") })
            // Lets the refresh work these commands started finish while the backend is still open.
            awaitBackground()
        }
    }

    @Test
    fun unpairedDeviceAppliesNoCommand() {
        val service = Robolectric.buildService(ShieldFcmService::class.java).create().get()
        // No pair call ran, so there is no device token or child id and the kill switch must stay
        // off.
        service.onMessageReceived(push("KILL_SWITCH"))
        assertEquals(false, ai.shield.child.data.DeviceStore.get(app).killSwitchLocal)
    }

    @Test
    fun newTokenRegistersOnceForTheTokensSubject() = runBlocking {
        BackendStandIn().use { backend ->
            val store = pair(app, backend.baseUrl, sub = "device-9")
            Robolectric.buildService(ShieldFcmService::class.java).create().get().onNewToken("fcm-1")
            // onNewToken registers in the background, so the flag is polled rather than read at
            // once.
            assertTrue(waitUntil { store.pushRegistered })
            assertEquals("fcm-1", backend.pushTokens["device-9"])
            backend.pushTokens.clear()
            // The same token again returns true without a request, as the emptied map shows; a new
            // token is sent.
            assertTrue(PushRegistrar.register(app, "fcm-1"))
            assertTrue(backend.pushTokens.isEmpty()) // already registered: not sent again
            assertTrue(PushRegistrar.register(app, "fcm-2"))
            assertEquals("fcm-2", backend.pushTokens["device-9"])
        }
    }
}
