/*
 * Classifies one usage read as OK, NO_ACCESS or FAILED and says whether its snapshot is fresh.
 */
package policy

object UsageStateTracker {
    const val OK = 0
    const val NO_ACCESS = 1
    const val FAILED = 2

    data class Step(val state: Int, val fresh: Boolean)

    /**
     * The state after one usage read, and whether its snapshot can be trusted: not without usage
     * access, and not after a failed read. An empty read is fresh: nothing was used yet.
     */
    fun advance(state: Int, hasAccess: Boolean, failed: Boolean, empty: Boolean): Step = when {
        /**
         * Missing access wins over a failed read: a read that is both gives NO_ACCESS.
         */
        !hasAccess -> Step(NO_ACCESS, false)
        failed -> Step(FAILED, false)
        else -> Step(OK, true)
    }
}
