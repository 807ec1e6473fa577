package rs.rallavio

/**
 * Decides which lines reach the game: summaries while shown, and the no-game line
 * when hidden, when writing keeps failing, or at the end.
 */
class SummaryState {

    /** Writes in a row that may fail before writing is given up. */
    companion object {
        const val FAILS_MAX = 3
    }

    /** The end line has been written; nothing is written after it. */
    private var ended = false

    /** Writing was given up after too many failed writes. */
    var failed = false
        private set

    /** Consecutive writes that have not gone through. */
    private var fails = 0

    /** While hidden, summaries are dropped. */
    private var hidden = false

    /** The no-game line still has to reach the game. */
    private var owed = false

    /** Tries made to write the owed line, capped at [FAILS_MAX]. */
    private var owedTries = 0

    /** Writes a summary; returns false once writing has stopped or the summary is refused. */
    fun note(bytes: ByteArray, write: (ByteArray) -> Boolean): Boolean {
        if (ended || failed) return false
        // While hidden, summaries are dropped, but an owed no-game line is retried.
        if (hidden) {
            // hide counts its own write as the first try, so at most two retries happen here,
            // three tries in all.
            if (owed && owedTries < FAILS_MAX) {
                owedTries++
                owed = !write(KillLine.NO_GAME)
            }
            // Returns true even when the summary is dropped, so callers don't take hiding for
            // stopped writing.
            return true
        }
        // Summaries longer than 128 bytes are refused.
        if (bytes.size > 128) return false
        return if (write(bytes)) {
            fails = 0; true
        } else if (++fails >= FAILS_MAX) {
            failed = true
            write(KillLine.NO_GAME)
            false
        } else true
    }

    /** Hides and tells the game there is no game; if that write fails, [note] retries it. */
    fun hide(write: (ByteArray) -> Boolean) {
        if (hidden || ended) return
        hidden = true; owedTries = 1
        owed = !write(KillLine.NO_GAME)
    }

    /** Shows again and forgets any owed line. */
    fun show() {
        hidden = false; owed = false; owedTries = 0
    }

    /** Writes the no-game line once and stops writing. */
    fun end(write: (ByteArray) -> Boolean) {
        if (ended) return
        // Written even when hidden or after giving up, and its result is ignored.
        write(KillLine.NO_GAME)
        ended = true
    }
}
