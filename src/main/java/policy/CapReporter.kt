package policy

import ai.shield.child.data.DeviceStore
import ai.shield.child.data.FeedUploader
import android.content.Context
import child.core.AppLogger
import java.time.ZoneId

/**
 * Reports a cap hit once per cap type and local day. The reported days are kept
 * in [DeviceStore], so they survive a restart.
 */
object CapReporter {
    /**
     * Report the [type] cap hit for the day in [zone] containing [nowMillis].
     * A no-op when this (type, day) was already recorded. [extra] carries the
     * report's payload. Any failure is logged and swallowed.
     */
    @Synchronized
    fun report(
        ctx: Context,
        type: String,
        nowMillis: Long,
        zone: ZoneId,
        extra: Map<String, Any?> = emptyMap(),
    ) {
        runCatching {
            val store = DeviceStore.get(ctx)
            val key = CapReportLedger.capKey(type, nowMillis, zone)
            // Synchronized makes this check and the write below atomic within the process, so two
            // concurrent calls for one key upload only once.
            val updated = CapReportLedger.recordKey(store.capReportedDays, key) ?: return
            // The day is recorded before uploading, so if reportTamper throws, the report is not
            // retried that day.
            store.capReportedDays = updated
            FeedUploader.reportTamper(ctx, type, extra)
        }.onFailure { AppLogger.warn("CapReporter", "report failed", it) }
    }
}
