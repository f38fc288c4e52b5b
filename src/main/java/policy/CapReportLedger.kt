package policy

import java.time.Instant
import java.time.ZoneId

/**
 * The durable once-per-day ledger for cap reports. Keys are "<type>|<local day>"
 * and are stored newline-separated; only the last four keys are kept.
 */
object CapReportLedger {

    /** Key for [type] on the local calendar day in [zone] containing [nowMillis]. */
    fun capKey(type: String, nowMillis: Long, zone: ZoneId): String =
        type + "|" + Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()

    /**
     * The ledger with [key] appended (keeping the last four keys), or null when
     * [stored] already contains [key].
     */
    fun recordKey(stored: String, key: String): String? {
        // Blank lines are dropped before the lookup.
        val keys = stored.split('\n').filter { !it.isBlank() }
        // Only four keys are kept, so a fifth evicts the oldest, and that evicted key is no longer
        // found as recorded.
        return if (keys.contains(key)) null else (keys + key).takeLast(4).joinToString("\n")
    }
}
