// Stand-in for Expo's notifications module service (no Maven artifact): a plain subclass of Firebase's own
// FirebaseMessagingService, whose message and token handlers do nothing.
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Unlike Expo's service, nothing here hands messages or new tokens on to the notifications module.
 */
open class ExpoFirebaseMessagingService : FirebaseMessagingService()
