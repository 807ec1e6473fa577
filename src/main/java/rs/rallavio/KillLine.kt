package rs.rallavio

import android.content.Context
import java.io.File

/**
 * The last line the app left about what it was doing, kept in a file so that it is still there
 * after Android kills the process.
 */
object KillLine {
    /** The line for "no game is running". */
    val NO_GAME: ByteArray = "no game\n".toByteArray()

    private const val FILE = "kill-line"

    /** Replaces the line with [text]; returns whether it was written. */
    fun noteMemoryState(context: Context, text: String): Boolean =
        runCatching { File(context.filesDir, FILE).writeText(text) }.isSuccess
}
