/*
 * Pure arithmetic for the online-while-blackholed total, for example accumulate(5000, 1000, true,
 * true) = 6000.
 */
package policy

object BlackholeTracker {
    /**
     * Time spent online while blackholed: [sinceLastTick] is added to [total] only when both hold.
     * PauseDecider's stuck valve reads the sum.
     */
    fun accumulate(total: Long, sinceLastTick: Long, online: Boolean, blackhole: Boolean): Long =
        if (online && blackhole) total + sinceLastTick else total
}
