package ai.shield.child.service

import android.content.Context
import child.core.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import policy.BlockEvaluator
import policy.ProtectionChecker

// Тялото на основния loop в ShieldForegroundService:
//   1. проверява състоянието на защитата
//   2. ако accessibility услугата е изключена → BlockEvaluator на последните foreground приложения
//      и блокиращ екран за първото блокирано
suspend fun CoroutineScope.protectionLoop(app: Context) {
    while (isActive) {
        try {
            ProtectionChecker.checkProtection(app)
            // Резервно налагане на блокирането, когато accessibility услугата не работи.
            if (!ShieldAccessibilityService.isEnabled(app)) {
                // Stops at the first blocked app, so each pass shows at most one block screen.
                for ((pkg, cls) in BlockEvaluator.recentForegroundApps(app)) {
                    val d = BlockEvaluator.decide(app, pkg, cls)
                    if (d.isBlock) {
                        BlockLauncher.show(app, pkg, d.reason, d.detail, silent = false)
                        break
                    }
                }
            }
        } catch (e: Throwable) {
            // Logging instead of rethrowing keeps the loop running after a failed pass.
            AppLogger.warn("FgService", "protection loop failed", e)
        }
        // Waits 15 s after each pass. It sits outside the try, so cancellation ends the loop here.
        delay(15_000)
    }
}
