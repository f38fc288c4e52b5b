/*
 * Recognizes Settings and package installers by package name and decides whether they may open;
 * any other package yields null.
 */
package policy

import java.time.ZoneId

/** Settings and package installers: locked under tamper protection unless the parent unlocked them. */
internal object SystemPackages {
    private val PACKAGES = setOf(
        "com.android.settings",
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
    )

    fun isSettingsOrInstaller(pkg: String): Boolean = pkg in PACKAGES

    /**
     * Null for any other package. Settings and installers are allowed while the parent-code
     * window is open, while protection is off, or without tamper protection; otherwise locked,
     * with the bedtime or school-hours window that is active now as the detail.
     */
    fun evaluate(
        pkg: String,
        cls: String?,
        policy: PolicySnapshot?,
        settingsUnlockUntil: Long,
        nowMillis: Long,
        zone: ZoneId,
        protectionOff: Boolean,
    ): BlockPolicy.Decision? {
        if (!isSettingsOrInstaller(pkg)) return null
        // With no cached policy the tamper comparison is false, so a null policy leaves the screen
        // locked.
        if (nowMillis < settingsUnlockUntil || protectionOff || policy?.tamperProtectionEnabled == false) {
            return BlockPolicy.Decision.allowed()
        }
        // Bedtime is checked before school hours, so at bedtime the detail is bedtime even inside
        // school hours. With no policy the detail is null.
        val detail = when {
            policy == null -> null
            UsageEvaluator.isBedtime(policy, nowMillis, zone) -> "bedtime"
            UsageEvaluator.evaluateFocus(policy, nowMillis, zone).reason == "school_hours" -> "school_hours"
            else -> null
        }
        // The decision is locked even when no window is active, and then it carries a null detail.
        return BlockPolicy.Decision(true, "settings_locked", detail)
    }
}
