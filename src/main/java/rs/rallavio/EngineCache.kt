package rs.rallavio

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Clears the engine's caches when the app version changes, since they may not fit the new engine.
 */
object EngineCache {
    /** File holding the version the caches were made by. */
    private const val STAMP = "engine-version"

    /** Entries under the files directory to clear. */
    private val NOTES = emptyList<String>()

    /** Entries under the cache directory to clear. */
    private val CACHES = listOf("pipelines")

    /**
     * Clears the caches on a new version and logs what was done.
     */
    fun wipeOnNewVersion(context: Context) {
        val what = wipeOnNewVersion(
            File(context.filesDir, "rallavio"),
            File(context.cacheDir, "rallavio"),
            CrashDetails.version(context),
        ) ?: return
        Log.i("rallavio", what)
    }

    /** Returns null if the version has not changed, otherwise a description of what was cleared. */
    fun wipeOnNewVersion(files: File, cache: File, version: String): String? {
        val stamp = File(files, STAMP)
        // A missing or unreadable stamp gives null, which never equals the version, so a first
        // start also clears.
        val old = runCatching { stamp.readText().trim() }.getOrNull()
        // The whole version text is compared, so any change to it clears the caches.
        if (old == version) return null
        val wiped = mutableListOf<String>()
        val failed = mutableListOf<String>()
        // NOTES is empty, so only entries in the cache directory are checked.
        for ((dir, names) in listOf(files to NOTES, cache to CACHES)) {
            for (name in names) {
                val entry = File(dir, name)
                if (!entry.exists()) continue
                (if (entry.deleteRecursively() || !entry.exists()) wiped else failed) += name
            }
        }
        // Only stamp the new version once everything is gone, so a failed wipe is retried.
        if (failed.isEmpty()) {
            // The files directory may not exist yet. A failed write is reported, and the next
            // start clears again.
            runCatching { files.mkdirs(); stamp.writeText(version) }.onFailure { failed += STAMP }
        }
        return "Cleared the engine cache for a new version (${old ?: "unknown"} -> $version): " +
            (wiped.joinToString().ifEmpty { "nothing was there" }) +
            if (failed.isEmpty()) "" else "; couldn't remove ${failed.joinToString()}"
    }
}
