/*
 * Uploads this device's FCM registration token to the backend once it is enrolled, and records
 * success in DeviceStore so later calls return early. ensureRegistered checks that Firebase is
 * available and the stored state, fetches a token through fetchToken, then passes it to register.
 * register validates the token, derives the subject from the device JWT and maps the HTTP status
 * onto stored flags. Upload errors are logged and return false.
 */
package ai.shield.child.push

import ai.shield.child.api.ApiClient
import ai.shield.child.api.PushTokenRequest
import ai.shield.child.data.DeviceStore
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import child.core.AppLogger
import child.core.PolicyHelper
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Registers the device's FCM token with the backend.
 * Idempotent — a token already registered is not uploaded again.
 */
object PushRegistrar {
  private const val TAG = "PushRegistrar"

  /** True when at least one FirebaseApp is initialized. */
  fun isAvailable(ctx: Context): Boolean {
    return try {
      FirebaseApp.getApps(ctx.applicationContext).isNotEmpty()
    } catch (e: Throwable) {
      false
    }
  }

  /** Fetches the current registration token and uploads it if not yet registered. */
  suspend fun ensureRegistered(ctx: Context) {
    if (!isAvailable(ctx)) return
    val store = DeviceStore.get(ctx)
    if (!store.isEnrolled) return
    // Skips only when both the flag and a stored token exist; a set flag with a null token still
    // refetches.
    if (store.pushRegistered && store.pushToken != null) return
    val token = fetchToken() ?: return
    register(ctx, token)
  }

  suspend fun register(ctx: Context, token: String): Boolean {
    val store = DeviceStore.get(ctx)
    if (!store.isEnrolled) return false
    // Blank tokens and tokens longer than 512 characters are rejected before any network call.
    if (token.isBlank() || token.length > 512) return false
    if (store.pushRegistered && store.pushToken == token) return true
    val subject = PolicyHelper.extractSubject(store.deviceJwt) ?: return false
    return try {
      val response = ApiClient.get(ctx).pushToken(subject, PushTokenRequest(token))
      when (PolicyHelper.classifyResponse(response.code())) {
        PolicyHelper.ResponseAction.OK -> {
          store.pushToken = token; store.pushRegistered = true; store.needsRepair = false
          true
        }
        PolicyHelper.ResponseAction.REPAIR -> {
          // REPAIR sets needsRepair but leaves pushRegistered and pushToken as they were.
          store.needsRepair = true
          false
        }
        else -> {
          AppLogger.warn(TAG, "push-token rejected http=${response.code()}")
          false
        }
      }
    } catch (t: Throwable) {
      AppLogger.warn(TAG, "push-token upload failed", t)
      false
    }
  }

  private suspend fun fetchToken(): String? = suspendCancellableCoroutine { cont ->
    try {
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (cont.isActive) {
          cont.resume(if (task.isSuccessful) task.result else null)
        }
      }
    } catch (t: Throwable) {
      // A synchronous throw from getInstance or token also yields null.
      if (cont.isActive) cont.resume(null)
    }
  }
}
