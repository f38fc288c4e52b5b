/*
 * Collapses the two system flags into one level.
 */
package policy

object VpnStateHolder {
    /** The system's always-on posture for this VPN; lockdown implies always-on. */
    enum class VpnLevel { OFF, ALWAYS_ON, LOCKDOWN }

    fun levelFor(alwaysOn: Boolean, lockdown: Boolean): VpnLevel = when {
        // Lockdown is tested first, so it wins even when alwaysOn is false.
        lockdown -> VpnLevel.LOCKDOWN
        alwaysOn -> VpnLevel.ALWAYS_ON
        else -> VpnLevel.OFF
    }
}
