package child.core

import ai.shield.child.data.DeviceStore
import android.content.Context
import java.time.Instant

/**
 * DiagnosticLog — a bounded debug ring buffer stored in [DeviceStore].
 *
 *  - Bounded: [MAX_ENTRIES] entries, FIFO eviction.
 *  - Writes never crash the caller: log() swallows any storage error.
 */
object DiagnosticLog {
    private const val MAX_ENTRIES = 30

    // Application context bound by init(); used as fallback when a caller passes no Context.
    @Volatile
    private var appContext: Context? = null

    /**
     * Appends a timestamped entry to the diagnostic log.
     *
     * Entry format: "<isoInstant> <tag> <msg>"; entries longer than 200 chars are truncated.
     * Falls back to the context bound by [init] when [ctx] is null; does nothing if neither
     * is available. Any storage error is swallowed.
     */
    fun log(ctx: Context?, tag: String, msg: String) {
        val target = ctx?.applicationContext ?: appContext ?: return
        runCatching {
            synchronized(this) {
                val store = DeviceStore.get(target)
                val existing =
                    store.diagLog
                        ?.split('\n')
                        ?.filter { it.isNotBlank() }
                        ?: emptyList()
                val entry = "${Instant.now()} $tag $msg".take(200)
                val trimmed = appendTrimmed(existing, entry)
                store.diagLog = trimmed.joinToString("\n")
            }
        }
    }

    /**
     * Binds a process-lifetime application context for callers that don't hold a Context.
     */
    fun init(ctx: Context) {
        appContext = ctx.applicationContext
    }

    /**
     * Returns a new list = (existing + entry) trimmed to the last [limit] elements.
     */
    fun appendTrimmed(
        existing: List<String>,
        entry: String,
        limit: Int = MAX_ENTRIES,
    ): List<String> = (existing + entry).takeLast(limit)

    /**
     * Returns the stored diagnostic log lines (most-recent-last), or an empty list if none.
     */
    fun readLog(ctx: Context): List<String> =
        runCatching {
            DeviceStore.get(ctx).diagLog
                ?.split('\n')
                ?.filter { it.isNotBlank() }
        }.getOrNull() ?: emptyList()
}
