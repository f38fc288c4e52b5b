package ai.shield.child.service

import android.content.Context
import policy.ProtectionChecker

/**
 * Проверява отново състоянието на защитата, когато наблюдаваната настройка се промени.
 */
suspend fun onChangeProtectionCheck(app: Context) {
    // Suspends until the check finishes; any exception reaches the caller uncaught.
    ProtectionChecker.checkProtection(app)
}
