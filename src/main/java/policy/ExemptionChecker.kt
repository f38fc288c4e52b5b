package policy

/**
 * Checks if a package/class pair is exempt from blocking based on:
 * - System apps
 * - The launcher (home role)
 * - The input method (IME role)
 */
object ExemptionChecker {

    /**
     * Data class to represent a role (e.g., home or IME)
     */
    data class Role(val pkg: String?, val cls: String?)

    /**
     * Checks if the given class name matches the role's class or is in the known set, or if the package is a system app.
     */
    private fun matchesRole(
        pkg: String,
        cls: String?,
        roleCls: String?,
        knownSet: Set<String>,
        isSystemApp: (String) -> Boolean
    ): Boolean {
        // Note: This doesn't check pkg equality, the caller should do that.

        // If it's a system app, we always allow it.
        if (isSystemApp(pkg)) return true

        // If we have a cls, check if it matches the roleCls or is in the knownSet.
        if (!cls.isNullOrBlank()) {
            // A null or blank class never matches, so without a class only system-app status
            // exempts a role package.
            if (cls == roleCls) return true
            if (knownSet.contains(cls)) return true
        }

        return false
    }

    /**
     * Checks if the given package and class names are exempt from blocking based on
     * system apps, and the home/IME roles.
     */
    fun isExempt(
        pkg: String,
        cls: String?,
        own: String,
        isSystemApp: (String) -> Boolean,
        home: Role,
        ime: Role
    ): Boolean {
        // 0. Always allow our own app and system apps
        if (SystemAppChecker.isOwnOrSystemApp(pkg, own, isSystemApp)) return true

        // 1. Home handling (allow home package; restrict activities unless exempt)
        if (pkg == home.pkg && matchesRole(pkg, cls, home.cls, emptySet(), isSystemApp)) {
            // pkg is non-null, so a null home.pkg exempts nothing. Home has no extra known
            // classes, so only home.cls or system-app status qualifies.
            return true
        }

        // 2. IME handling
        if (pkg == ime.pkg && matchesRole(
                pkg, cls, ime.cls,
                setOf("android.inputmethodservice.SoftInputWindow"), isSystemApp
            )
        ) {
            // SoftInputWindow is accepted for the IME package even when it differs from ime.cls.
            return true
        }

        return false
    }

    /**
     * Returns the first pair where enabled == true, or null if none found.
     */
    fun findFirstEnabled(
        candidates: List<Triple<String?, String?, Boolean>>
    ): Pair<String?, String?>? {
        // Only the first enabled candidate counts, and its package or class may still be null.
        val found = candidates.firstOrNull { it.third }
        return if (found != null) Pair(found.first, found.second) else null
    }
}
