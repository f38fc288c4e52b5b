package policy

import ai.shield.child.data.DeviceStore
import android.content.Context
import android.os.SystemClock
import kotlin.math.max

/**
 * Whole-app wrapper for [TrustedClock] using real time sources, with persisted
 * floor so a tampered (rolled-back) device clock never runs time backwards across
 * restarts.
 */
object TrustedTimeGuard {

    private val clock = TrustedClock(
        elapsedClock = { SystemClock.elapsedRealtime() },
    )

    @Volatile private var synced = false

    private fun syncFloor(ctx: Context) {
        if (synced) return
        // Set before the read, so a failed DeviceStore read is not retried and the floor stays
        // in-memory only for this process.
        synced = true
        runCatching {
            val persisted = DeviceStore.get(ctx).trustedFloorMillis
            // max() keeps the floor from dropping if two callers race past the synced check.
            clock.initFloor(max(clock.floorMillis(), persisted))
        }
    }

    fun currentTime(ctx: Context): Long {
        syncFloor(ctx)
        return clock.now()
    }

    /** Persist the current trusted time as the floor so the next start begins there. */
    fun persistFloor(ctx: Context) {
        runCatching {
            val store = DeviceStore.get(ctx)
            val now = clock.now()
            // The persisted floor only ever moves forward.
            if (now > store.trustedFloorMillis) {
                store.trustedFloorMillis = now
            }
            clock.initFloor(max(clock.floorMillis(), now))
        }
    }

    /**
     * Anchor the clock to the given trusted epoch-millis and persist the
     * resulting floor.
     */
    fun applyOffset(ctx: Context, offsetMillis: Long) {
        syncFloor(ctx)
        // Anchor first so the floor persisted below comes from the anchored clock, not the device
        // wall clock.
        clock.setOffset(offsetMillis)
        persistFloor(ctx)
    }
}
