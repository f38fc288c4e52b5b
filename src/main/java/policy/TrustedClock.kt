package policy

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

/**
 * Tamper-resistant wall clock. Once [setOffset] has anchored it to a trusted
 * epoch time, [now] advances with the elapsed clock instead of the device
 * clock. Until then it reports the device wall clock, but never less than the
 * floor set through [initFloor], so a rolled-back device clock does not move
 * windows/cooldowns backwards.
 *
 * Construct directly (e.g. in unit tests) by injecting fake wall/elapsed
 * clocks; [TrustedTimeGuard] uses real time sources.
 */
class TrustedClock(
    private val wallClock: () -> Long = System::currentTimeMillis,
    private val elapsedClock: () -> Long,
) {
    private val offsetMillis = AtomicReference<Long?>(null)
    private val floorMillis = AtomicLong(0L)

    fun now(): Long {
        val off = offsetMillis.get()
        return if (off != null) {
            // Once anchored, neither the device wall clock nor the floor is consulted.
            off + elapsedClock()
        } else {
            // Not anchored yet: never report less than the floor, so a
            // rolled-back device clock cannot move time backwards.
            max(wallClock(), floorMillis.get())
        }
    }

    /** Current floor: the latest trusted epoch time recorded. */
    fun floorMillis(): Long = floorMillis.get()

    fun initFloor(millis: Long) {
        // Overwrites unconditionally, so a smaller value lowers the floor; TrustedTimeGuard always
        // passes a max() with the current floor.
        floorMillis.set(millis)
    }

    /** Anchors [now] to the trusted epoch time [offsetMillis]. */
    fun setOffset(offsetMillis: Long) {
        // Stores the trusted time minus elapsed time at the anchor, so now() is offset plus
        // elapsed. Example: trusted 1_000_000 at elapsed 400 stores 999_600, and 100 ms later
        // now() returns 1_000_100.
        this.offsetMillis.set(offsetMillis - elapsedClock())
    }
}
