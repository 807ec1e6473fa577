package rs.rallavio

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Tracks how short of memory the system is and asks the player to shrink its footprint in
 * proportion.
 *
 * The level is raised by:
 *  - the system's warnings ([onTrimMemory], [onLowMemory]);
 *  - a check of the system's memory info at player start ([check]);
 *  - polling that same memory info while the game runs ([poll]).
 *
 * A raised level is held for [HOLD_MS] and then eased back once memory is no longer low.
 */
class MemoryPressure(
    private val context: Context,
    /** (level, reason) → applied to the player. */
    private val apply: (level: Int, reason: String) -> Unit,
) {
    /**
     * Ease and poll's raise run on the main thread through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Our own derived level. 0 until something is heard. */
    private var level = FINE
    private val ease = object : Runnable {
        override fun run() {
            if (lowMemory()) {
                // Skips re-applying TIGHT on every hold while nothing changes.
                if (level != TIGHT) set(TIGHT, "memory still low")
                // Still low after the hold: FULL steps down to TIGHT, not FINE, and memory is
                // checked again after another hold.
                handler.postDelayed(this, HOLD_MS)
            } else {
                set(FINE, "memory eased")
            }
        }
    }

    /**
     * Logs the device's memory class and whether it is a low-RAM device.
     */
    fun logDevice() {
        val am = context.getSystemService(ActivityManager::class.java)
        Log.i(
            "rallavio",
            "Memory: Android low-RAM device ${am.isLowRamDevice}, memory class " +
                "${am.memoryClass} MB (large ${am.largeMemoryClass} MB)",
        )
    }

    /**
     * Maps a trim level to a request. [SHED] is applied directly without changing our level or
     * scheduling an ease; everything else raises the level.
     */
    fun onTrimMemory(trim: Int) {
        val (wanted, reason) = forTrim(trim) ?: return
        // SHED is above FULL, so going through raise would hold level at SHED and block later
        // TIGHT and FULL raises.
        if (wanted == SHED) apply(wanted, reason) else raise(wanted, reason)
    }

    /** The system is low on memory: maximum, now. */
    fun onLowMemory() = raise(FULL, "onLowMemory")

    /**
     * Checks memory once, at player start, and raises the level if it is short.
     */
    fun check() {
        if (lowMemory()) raise(TIGHT, "memory low")
    }

    /**
     * Checks memory from any thread; if it is short, raises the level on the main thread.
     * Returns whether memory was short.
     */
    fun poll(): Boolean =
        lowMemory().also { if (it) handler.post { raise(TIGHT, "memory low") } }

    /** Player gone or paused: nothing left to shield, and no pending ease. */
    fun stop() {
        handler.removeCallbacks(ease)
        // The player is not told FINE again when it is already FINE.
        if (level != FINE) set(FINE, "player stopped")
    }

    /**
     * Raises the level if [wanted] is higher, and restarts the hold before easing back.
     */
    private fun raise(wanted: Int, why: String) {
        if (wanted > level) set(wanted, why)
        // The hold restarts even when the level is not raised, so repeated warnings keep it held.
        // Only one ease is ever pending.
        handler.removeCallbacks(ease)
        handler.postDelayed(ease, HOLD_MS)
    }

    private fun set(wanted: Int, why: String) {
        level = wanted
        apply(wanted, why)
    }

    /**
     * Any failure reading memory info counts as not short. With a 200 MB threshold, memory is
     * short below 300 MB even when lowMemory is false.
     */
    private fun lowMemory(): Boolean = runCatching {
        ActivityManager.MemoryInfo().also { context.getSystemService(ActivityManager::class.java).getMemoryInfo(it) }
            .run { isShort(lowMemory, availMem, threshold) }
    }.getOrDefault(false)

    companion object {
        const val FINE = 0
        const val TIGHT = 1
        const val FULL = 2
        /** Applied directly, without raising the held level. */
        const val SHED = 3

        /** How long a raised level is held before easing back. */
        const val HOLD_MS = 30_000L

        /**
         * Memory is short when the system says so, or when available memory is under 1.5 times
         * the system's low-memory threshold.
         */
        fun isShort(lowMemory: Boolean, available: Long, threshold: Long): Boolean =
            lowMemory || available < threshold * 3 / 2

        /**
         * Maps a trim-memory level to (level, reason), or null for levels that are ignored.
         */
        fun forTrim(trim: Int): Pair<Int, String>? = when {
            // Checked from the highest trim level down, so each >= test only catches levels below
            // the one before.
            trim >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE ->
                FULL to "TRIM_MEMORY_COMPLETE"
            trim >= ComponentCallbacks2.TRIM_MEMORY_MODERATE ->
                TIGHT to "TRIM_MEMORY_MODERATE"
            trim >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND ->
                TIGHT to "TRIM_MEMORY_BACKGROUND"
            // The running levels sit below TRIM_MEMORY_BACKGROUND and are matched exactly.
            trim == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ->
                FULL to "TRIM_MEMORY_RUNNING_CRITICAL"
            trim == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ->
                TIGHT to "TRIM_MEMORY_RUNNING_LOW"
            trim == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE ->
                SHED to "TRIM_MEMORY_RUNNING_MODERATE"
            trim == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN ->
                SHED to "TRIM_MEMORY_UI_HIDDEN"
            else -> null
        }
    }
}
