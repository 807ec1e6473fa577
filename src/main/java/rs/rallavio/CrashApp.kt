package rs.rallavio

import android.app.Application
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Installs [CrashReport] in every process but the crash screen's.
 */
class CrashApp : Application() {
    override fun onCreate() {
        super.onCreate()

        // The crash process doesn't install the handlers
        if (processName()?.endsWith(":crash") == true) return

        CrashReport.install(this)
        val gwp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            "on (Android ${Build.VERSION.RELEASE}); heap bugs get a G- code from Android 12"
        } else "not on (needs Android 11)"
        Log.i("rallavio", "GWP-ASan: manifest asks always; $gwp")

        StoreHooks.onAppStart(this)
    }

    /**
     * Passes [text] on to [KillLine] and returns its answer.
     */
    fun noteMemoryState(text: String): Boolean = KillLine.noteMemoryState(this, text)

    /**
     * Before API 28, the name comes from /proc/self/cmdline, read up to the first NUL:
     * "rs.rallavio:crash\0…" gives "rs.rallavio:crash".
     */
    private fun processName(): String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else {
        try {
            val bytes = File("/proc/self/cmdline").readBytes()
            val name = bytes.takeWhile { it != 0.toByte() }.toByteArray().toString(Charsets.UTF_8)
            name.ifEmpty { null }
        } catch (_: Throwable) {
            // A null name doesn't match ":crash", so the handlers are still installed.
            null
        }
    }
}
