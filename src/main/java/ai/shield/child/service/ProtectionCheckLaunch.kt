package ai.shield.child.service

import android.content.Context
import policy.ProtectionChecker

/**
 * Coroutine-launch за protection check, пуснат от listener-а в watchProtections.
 */
suspend fun protectionCheckLaunch(app: Context): Unit {
    // Same check as onChangeProtectionCheck, with no error handling of its own.
    ProtectionChecker.checkProtection(app)
}
