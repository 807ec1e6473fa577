package rs.rallavio

/**
 * One packet reporting the shader compilation the core is doing in the background, decoded.
 *
 * Before loading has settled the screen says it is preparing; after that, it shows how much of
 * what was found has been finished.
 */
data class WarmUpReading(val phase: Int, val done: Int, val total: Int) {
    /** Share of [total] that is [done], capped at 100; always 100 once the phase is [DONE]. */
    val percent: Int get() = if (phase == DONE) 100 else if (total <= 0) 0 else ((minOf(done, total).toLong() * 100L / total).toInt())

    /**
     * Each field is masked to its width, so done and total are never negative and bits 56 and up
     * are ignored. Example: 0x0000006400001902 decodes to phase 2, done 25, total 100, which reads
     * as 25%.
     */
    companion object {
        /**
         * Decode one packet: the phase in the low 8 bits, `done` in the next 24 and `total` in the
         * 24 bits from bit 32.
         */
        fun decode(packed: Long): WarmUpReading = WarmUpReading(
            phase = (packed and 0xffL).toInt(),
            done = ((packed shr 8) and 0xffffffL).toInt(),
            total = ((packed shr 32) and 0xffffffL).toInt(),
        )

        /** Nothing to show. */
        const val NONE = 0

        /** Loading; the status line says `Preparing`. */
        const val PREPARING = 1

        /** Compiling; the status line shows the done and total counts. */
        const val COMPILING = 2

        /** The status line says `Waiting`. */
        const val WAITING = 3

        /** Loading is over. */
        const val DONE = 4
    }
}
