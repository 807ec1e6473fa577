package rs.rallavio

/**
 * Decides when the warm-up indicator shows and when it goes away for good.
 */
class WarmUpGate(private val showAfterMs: Long = SHOW_AFTER_MS, private val giveUpMs: Long = GIVE_UP_MS) {

    companion object {
        const val SHOW_AFTER_MS = 300L
        const val GIVE_UP_MS = 180_000L
    }

    /** Whether the indicator is up. */
    var shown = false
        private set

    /** The wait is over, done or given up; the indicator stays away. */
    var finished = false
        private set


    /** When the first non-quiet reading came; -1 until then. */
    private var startedAt = -1L

    /** Feeds a reading; returns whether the indicator is up. */
    fun update(reading: WarmUpReading, nowMs: Long): Boolean {
        // Finishing is permanent, and later readings never bring the indicator back.
        if (finished) return false
        // NONE is quiet: the wait has not begun.
        if (reading.phase != WarmUpReading.NONE && startedAt < 0) startedAt = nowMs

        // DONE ends the wait, as does running past the give-up time.
        val expired = reading.phase == WarmUpReading.DONE || (startedAt >= 0 && nowMs - startedAt > giveUpMs)
        // The give-up check is strict: with defaults and a start at 1000, 181000 still waits and
        // 181001 finishes.
        if (expired) {
            finished = true
            shown = false
            return false
        }

        // With that start the indicator shows from 1300 onward. A later NONE does not reset
        // startedAt.
        if (!shown && startedAt >= 0 && nowMs - startedAt >= showAfterMs) {
            shown = true
        }
        return shown
    }

    /** How long the wait has run; 0 until it began. */
    fun elapsed(nowMs: Long) = if (startedAt < 0) 0L else nowMs - startedAt
}
