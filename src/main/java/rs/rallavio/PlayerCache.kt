package rs.rallavio

import android.content.Context
import android.util.Log
import java.io.File
import kotlin.concurrent.thread

/**
 * The player's HTTP disk cache, and clearing it.
 */
object PlayerCache {
    /** File left in the cleared directory so running games can notice the clear. */
    private const val MARKER = "cleared"

    /** The player's HTTP cache directory. */
    fun dir(context: Context): File = File(context.cacheDir, "rallavio/http")

    /**
     * Empties the directory off the caller's thread, reports how many entries stayed behind,
     * and leaves a marker in it for running games to notice.
     */
    fun clear(context: Context, done: (strays: Int) -> Unit) {
        val dir = dir(context)
        // Off the caller's thread: the cache can hold many files.
        thread {
            var strays = 0
            dir.walkBottomUp().forEach {
                // walkBottomUp visits children before the directory. The directory itself and the
                // marker are kept.
                if (it == dir || (it.parentFile == dir && it.name == MARKER)) return@forEach
                // A file that is already gone is not counted as a stray.
                if (!it.delete() && it.exists()) strays++
            }
            try {
                // Recreates the directory if it was missing, so the marker can be written.
                dir.mkdirs()
                // Mixing both clocks makes the content change on each clear.
                File(dir, MARKER).writeText("${System.nanoTime()}${System.currentTimeMillis()}")
            } catch (e: Exception) {
                Log.w("PlayerCache", "Couldn't tell running games the cache was cleared", e)
            }
            Log.i("PlayerCache", "Cleared the player's cache, $strays files left")
            // done runs on this background thread, not the caller's.
            done(strays)
        }
    }
}
