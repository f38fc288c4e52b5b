/*
 * Holds all of the device's persisted settings in one SharedPreferences file named shield_device.
 * Most properties use the text, millis and flag delegates, which read and write under the
 * property's own name. Renaming a property therefore orphans its stored value, and reads fall back
 * to the default. Writes use apply(): memory is updated at once, so the next read sees the new
 * value, while the disk write happens later. DeviceStore.get hands out one shared instance per
 * process.
 */
package ai.shield.child.data

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The device's own state: pairing, tokens, policy cache, push and protection bookkeeping. One store
 * per process over SharedPreferences; each property is stored under its own name.
 */
class DeviceStore private constructor(private val prefs: SharedPreferences) {

    /**
     * Together with childId, this decides isEnrolled, and nearly every worker returns early when
     * that is false.
     */
    var deviceJwt by text()
    var childName by text()
    var childId by text()
    var tenantId by text()
    var dohHostname by text()
    var apiBaseUrl by text()
    /**
     * Set when a backend reply is classified as REPAIR, in the heartbeat or in the feed upload.
     */
    var needsRepair by flag()
    /** A token renewed by the backend that JS has not taken yet. */
    var renewedTokenUnsynced by flag()
    /** ISO-8601 instant of the last token renewal. */
    var tokenRenewedAt by text()
    /** Packages reported in the last app inventory; null before the first one. */
    var knownApps: Set<String>?
        get() = prefs.getStringSet("knownApps", null)?.toSet()
        set(value) = prefs.edit().putStringSet("knownApps", value).apply()
    var lastInventoryAt by millis()
    var pairingTimestamp by millis()
    /** ISO-8601 instant of the last heartbeat the backend took. */
    var lastHeartbeatAt by text()
    /** The policy version last seen on the server; -1 until one is seen. */
    var serverPolicyVersion by millis(-1L)
    var lastPolicyPollAt by millis()
    var diagLog by text()
    var pushRegistered by flag()
    var pushToken by text()
    var lastPushCommand by text()
    /** ISO-8601 instant of the last push command. */
    var lastPushCommandAt by text()
    var policyVersion by millis()
    var lastUsagePushAt by millis()
    var killSwitchAt by millis()
    var killSwitchLocal by flag()
    var blackholeSince by millis()
    var bhOnlineNoFetchMs by millis()
    var dnsIp by text()
    var familyTimezone by text()
    /** "on" / "off" as last recorded by the protection check; null before the first check. */
    var a11yState by text()
    var usageAccessState by text()
    var protectionScreenUnlockUntil by millis()
    var settingsUnlockUntil by millis()
    /**
     * Reads as an empty string, never null, when nothing has been stored.
     */
    var capReportedDays: String
        get() = prefs.getString("capReportedDays", null) ?: ""
        set(value) = prefs.edit().putString("capReportedDays", value).apply()
    var policyJson by text()
    var trustedFloorMillis by millis()
    var pauseOverrideOff by flag()
    var lastPolicyOkAt by millis()

    /** Paired: a device token and a child id are stored. */
    val isEnrolled: Boolean
        get() = !deviceJwt.isNullOrBlank() && !childId.isNullOrBlank()

    /**
     * The lock only serialises concurrent bumps on this instance. A plain assignment to
     * policyVersion elsewhere is not ordered with it.
     */
    @Synchronized
    fun bumpPolicyVersion() {
        policyVersion += 1
    }

    /**
     * Null reads back for a missing key. Writing null removes the key, as SharedPreferences treats
     * a null string.
     */
    private fun text() = object : ReadWriteProperty<DeviceStore, String?> {
        override fun getValue(thisRef: DeviceStore, property: KProperty<*>): String? =
            prefs.getString(property.name, null)

        override fun setValue(thisRef: DeviceStore, property: KProperty<*>, value: String?) =
            prefs.edit().putString(property.name, value).apply()
    }

    /**
     * Returns the given default for a missing key, 0 unless stated otherwise. serverPolicyVersion
     * uses -1.
     */
    private fun millis(default: Long = 0L) = object : ReadWriteProperty<DeviceStore, Long> {
        override fun getValue(thisRef: DeviceStore, property: KProperty<*>): Long =
            prefs.getLong(property.name, default)

        override fun setValue(thisRef: DeviceStore, property: KProperty<*>, value: Long) =
            prefs.edit().putLong(property.name, value).apply()
    }

    /**
     * A missing key reads as false, so flags are off until first set.
     */
    private fun flag() = object : ReadWriteProperty<DeviceStore, Boolean> {
        override fun getValue(thisRef: DeviceStore, property: KProperty<*>): Boolean =
            prefs.getBoolean(property.name, false)

        override fun setValue(thisRef: DeviceStore, property: KProperty<*>, value: Boolean) =
            prefs.edit().putBoolean(property.name, value).apply()
    }

    companion object {
        /**
         * Volatile lets the double-checked read in get see a fully built instance without taking
         * the lock.
         */
        @Volatile private var instance: DeviceStore? = null

        /**
         * The first caller's application context opens the file. Later contexts are ignored, and
         * the same store is returned to them.
         */
        fun get(ctx: Context): DeviceStore =
            instance ?: synchronized(this) {
                instance ?: DeviceStore(
                    ctx.applicationContext.getSharedPreferences("shield_device", Context.MODE_PRIVATE),
                ).also { instance = it }
            }
    }
}
