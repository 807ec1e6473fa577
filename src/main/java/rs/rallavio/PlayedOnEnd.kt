package rs.rallavio

/**
 * Whether the leaving picture gets shown: only when the player has been played on and is
 * finishing. Fields are `@Volatile` as they may be read and written from different threads.
 */
class PlayedOnEnd {
    /**
     * Each flag is volatile on its own. Reading both together is not atomic.
     */
    @Volatile private var playedOn = false
    @Volatile private var leaving = false

    /** A resume reached the player. */
    fun playOn() {
        playedOn = true
    }

    /**
     * Returns whether the frozen picture should follow, and records the answer for [leaving].
     * True only for a finishing player that has played.
     */
    fun pausing(finishing: Boolean): Boolean {
        // Recomputed on every pause, so a pause that isn't finishing clears an earlier true.
        leaving = playedOn && finishing
        return leaving
    }

    /** The answer of the last [pausing]. */
    fun leaving(): Boolean = leaving

    companion object {
        /** How long the leaving picture may be held. */
        const val HOLD_MS = 3500L
    }
}
