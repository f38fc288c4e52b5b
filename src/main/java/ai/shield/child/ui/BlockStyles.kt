/*
 * Maps each block reason to a look made of a top and a bottom gradient colour plus an icon. Four
 * shared colour pairs are reused across reasons, so several reasons differ only by icon. The
 * `when` has no `else`, so adding a reason means mapping it here.
 */
package ai.shield.child.ui

import policy.BlockPolicy.BlockReason

/**
 * Per-reason визуален стил (градиент top/bottom + икона).
 */
internal object BlockStyles {

    /**
     * Pairs are (top, bottom). `toInt()` is needed because hex literals above Int's range are
     * Longs.
     */
    private val nightColors = Pair(0xFF3F2B96.toInt(), 0xFF1A237E.toInt())
    private val warningColors = Pair(0xFF92400E.toInt(), 0xFF9F1239.toInt())
    private val lockColors = Pair(0xFF0B5F59.toInt(), 0xFF1A237E.toInt())
    private val offColors = Pair(0xFFB91C1C.toInt(), 0xFF1F1230.toInt())

    data class Look(val top: Int, val bottom: Int, val icon: Icon)

    enum class Icon { MOON, BOOK, TARGET, HOURGLASS, SHIELD_OFF, LOCK }

    fun lookFor(kind: BlockReason): Look = when (kind) {
        BlockReason.BEDTIME -> Look(nightColors.first, nightColors.second, Icon.MOON)
        BlockReason.SCHOOL_HOURS -> Look(nightColors.first, nightColors.second, Icon.BOOK)
        BlockReason.FOCUS -> Look(nightColors.first, nightColors.second, Icon.TARGET)
        // These four reasons share both gradient and icon, so they look identical on screen.
        BlockReason.DAILY_LIMIT, BlockReason.APP_LIMIT, BlockReason.APP_BLOCKED, BlockReason.GENERIC -> Look(
            warningColors.first,
            warningColors.second,
            Icon.HOURGLASS,
        )
        BlockReason.SETTINGS_LOCKED -> Look(lockColors.first, lockColors.second, Icon.LOCK)
        BlockReason.PROTECTION_OFF, BlockReason.USAGE_ACCESS -> Look(offColors.first, offColors.second, Icon.SHIELD_OFF)
    }
}
