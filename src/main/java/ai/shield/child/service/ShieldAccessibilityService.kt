/*
 * Listens for window changes and asks BlockEvaluator whether the app in front is blocked. If it
 * is, BlockLauncher opens the block screen. isEnabled lets other code, such as the protection
 * check, see whether the service is turned on.
 */
package ai.shield.child.service

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import policy.BlockEvaluator
import policy.ComponentMatcher

/** Shows the block screen as soon as a window of a blocked app comes up. */
class ShieldAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only changes of window state are considered, so events inside a window are ignored.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // A blank joined text becomes null, so the evaluator gets no title in that case.
        val title = event.text.joinToString(" ").takeIf { it.isNotBlank() }
        val d = BlockEvaluator.decide(this, pkg, event.className?.toString(), title)
        if (d.isBlock) BlockLauncher.show(this, pkg, d.reason, d.detail, silent = true)
    }

    override fun onInterrupt() {}

    companion object {
        /** Whether Settings.Secure's enabled accessibility services name this service. */
        fun isEnabled(ctx: Context): Boolean {
            val cn = ComponentName(ctx, ShieldAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            // Both the full and the short flattened names are passed, because the setting may list
            // the service in either form.
            return ComponentMatcher.matches(enabled, cn.flattenToString(), cn.flattenToShortString())
        }
    }
}
