package ai.shield.child.push

import child.core.PolicyHelper

/**
 * Pure classifier: given an inbound FCM payload, decide what the child should
 * do with it.
 *
 * Behaviour matrix:
 *   - pairedAsChild = true:
 *       LOCK_DEVICE  → CHILD_LOCK      (apply locally, no UI)
 *       remote commands (KILL_SWITCH / REFRESH / RESUME) → CHILD_REFRESH (silent refresh)
 *       anything else → EXPO
 *   - pairedAsChild = false:
 *       everything → EXPO               (render a parent-role notification)
 */
object PushDispatch {

  enum class Route { CHILD_REFRESH, CHILD_LOCK, EXPO }

  fun route(command: String?, pairedAsChild: Boolean): Route {
    // An unpaired device renders everything, LOCK_DEVICE included.
    if (!pairedAsChild) return Route.EXPO
    return when {
      // Checked before isRemoteCommand so LOCK_DEVICE always goes to CHILD_LOCK, never
      // CHILD_REFRESH.
      command == "LOCK_DEVICE" -> Route.CHILD_LOCK
      PolicyHelper.isRemoteCommand(command) -> Route.CHILD_REFRESH
      else -> Route.EXPO // unknown command → render
    }
  }
}
