/*
 * Recognizes screens that could remove protection and returns the settings_locked /
 * protection_screen decision for them. Every input is passed in as an argument, so the result
 * depends only on those arguments.
 */
package policy

/** Screens that would take protection away: device-admin deactivation, force stop, this app's settings. */
internal object ProtectionScreenMatcher {

    /**
     * settings_locked / protection_screen for such a screen, null otherwise. Nothing is locked while
     * the parent-code window is open, while protection is already off (so the child can turn it back
     * on), or when the policy turns tamper protection off.
     */
    fun findLockedScreen(
        pkg: String,
        cls: String?,
        windowTitle: String?,
        hints: List<String>,
        isAdmin: Boolean,
        policy: PolicySnapshot?,
        unlockUntilMillis: Long,
        nowMillis: Long,
        protectionOff: Boolean,
        labels: List<String>,
    ): BlockPolicy.Decision? {
        // Each of these exits lets every screen through before any matching is done.
        if (policy?.tamperProtectionEnabled == false || protectionOff || nowMillis < unlockUntilMillis) return null
        val title = windowTitle.orEmpty()
        // Blank names are skipped because every title contains the empty string, and a null title
        // matches nothing.
        fun titleNamesAny(names: List<String>) = names.any { it.isNotBlank() && title.contains(it, ignoreCase = true) }
        val adminScreen = isAdmin && cls?.endsWith("DeviceAdminAdd") == true
        // Force-stop labels match in any package's title.
        val forceStop = titleNamesAny(labels)
        // Hints naming this app count only inside Settings or an installer.
        val namesThisApp = SystemPackages.isSettingsOrInstaller(pkg) && titleNamesAny(hints)
        return if (adminScreen || forceStop || namesThisApp) {
            BlockPolicy.Decision(true, "settings_locked", "protection_screen")
        } else {
            null
        }
    }
}
