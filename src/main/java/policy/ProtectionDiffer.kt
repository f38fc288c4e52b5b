/*
 * Maps the recorded protection states to the name of the first one that is off, with accessibility
 * taking precedence over usage access.
 */
package policy

object ProtectionDiffer {
    /** Null while no protection is recorded off, else the name of what is off. */
    fun protectionName(a11yState: String?, usageAccessState: String?): String? = when {
        a11yState == ProtectionChecker.OFF -> "accessibility"
        usageAccessState == ProtectionChecker.OFF -> "usage_access"
        else -> null
    }
}
