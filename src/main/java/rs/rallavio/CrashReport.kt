package rs.rallavio

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import android.os.Process
import android.util.Log
import androidx.annotation.RequiresApi
import java.io.File

/**
 * Opens the crash screen ([CrashActivity], in the `:crash` process) for an uncaught exception in
 * the app, and at the next start for a native crash or an ANR that Android recorded.
 */
object CrashReport {
    private const val PREFERENCES = "crash"

    /** The timestamp of the newest process exit the crash screen has been shown for. */
    private const val REPORTED_EXIT = "reported_exit"

    /** A stack trace is cut to this many characters, so that it fits in an intent. */
    private const val FACTS_CHARS = 16_000

    /** The movie the player has open, named on the crash screen; null outside the player. */
    @Volatile
    var game: String? = null

    /** Handles uncaught exceptions from now on, and shows the last native crash or ANR not yet shown. */
    fun install(app: Application) {
        Thread.setDefaultUncaughtExceptionHandler { _, error ->
            Log.e("rallavio", "Uncaught exception", error)
            runCatching {
                open(app, game, "J-" + error.javaClass.simpleName, Log.getStackTraceString(error).take(FACTS_CHARS))
            }
            Process.killProcess(Process.myPid())
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { showLastExit(app) }.onFailure { Log.w("rallavio", "The last exit couldn't be read: $it") }
        }
    }

    /** The newest native crash or ANR exit after the last one shown, opened on the crash screen. */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun showLastExit(app: Application) {
        val reported = preferences(app).getLong(REPORTED_EXIT, 0L)
        val exit = app.getSystemService(ActivityManager::class.java)
            .getHistoricalProcessExitReasons(app.packageName, 0, 0)
            .firstOrNull {
                it.timestamp > reported &&
                    (it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE || it.reason == ApplicationExitInfo.REASON_ANR)
            } ?: return
        val trace = runCatching { exit.traceInputStream }.getOrNull()
        if (exit.reason == ApplicationExitInfo.REASON_ANR) {
            val stacks = runCatching { trace?.bufferedReader()?.useLines(Tombstone::anrStacks) }.getOrNull()
            open(app, null, "ANR", stacks ?: exit.description)
            return
        }
        // A native crash's trace is a tombstone protobuf; without one, the exit's status is the signal.
        val tombstone = runCatching { trace?.use { Tombstone.Fields(it.readBytes()) } }.getOrNull()
        val heapBug = Tombstone.heapBug(tombstone)
        val signal = tombstone?.let { runCatching { Tombstone.signal(it) }.getOrNull() } ?: exit.status.toLong()
        val library = tombstone?.let { runCatching { Tombstone.crashingLibrary(it) }.getOrNull() }
        val facts = listOfNotNull(Tombstone.facts(tombstone, exit.pss, exit.rss), Tombstone.details(tombstone, heapBug))
        open(app, null, Tombstone.nativeCode(signal, library, heapBug), facts.joinToString("\n"))
    }

    private fun open(context: Context, game: String?, code: String, facts: String?) {
        context.startActivity(
            Intent(context, CrashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(CrashActivity.EXTRA_GAME, game)
                .putExtra(CrashActivity.EXTRA_CODE, code)
                .putExtra(CrashActivity.EXTRA_FACTS, facts),
        )
    }

    /** Marks every exit so far as shown, so the crash screen never shows the same one twice. */
    fun clear(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val newest = runCatching {
            context.getSystemService(ActivityManager::class.java)
                .getHistoricalProcessExitReasons(context.packageName, 0, 1).firstOrNull()?.timestamp
        }.getOrNull() ?: return
        // Written at once: the crash screen may itself fail right after.
        preferences(context).edit().putLong(REPORTED_EXIT, newest).commit()
    }

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** The GL driver's renderer and version, as "Adreno (TM) 512 · OpenGL ES 3.2 V@331.0"; null without one. */
    fun gpu(context: Context): String? = runCatching {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == null || display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, null, 0, null, 0)) {
            return null
        }
        try {
            val configs = arrayOfNulls<EGLConfig>(1)
            val attributes = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE,
            )
            EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, IntArray(1), 0)
            val config = configs[0] ?: return null
            val surface = EGL14.eglCreatePbufferSurface(
                display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0,
            )
            val gl = EGL14.eglCreateContext(
                display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
            )
            try {
                if (!EGL14.eglMakeCurrent(display, surface, surface, gl)) return null
                listOfNotNull(GLES20.glGetString(GLES20.GL_RENDERER), GLES20.glGetString(GLES20.GL_VERSION))
                    .joinToString(" · ").ifEmpty { null }
            } finally {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroyContext(display, gl)
                EGL14.eglDestroySurface(display, surface)
            }
        } finally {
            EGL14.eglTerminate(display)
        }
    }.getOrNull()

    /** Whether a code is a native crash in the GPU driver's GLES library, such as "N11-GLESv2_adreno". */
    fun isGlContextEnd(code: String?): Boolean = code?.substringAfter('-', "")?.startsWith("GLES") == true

    /** Where the native core keeps the reports it sends. */
    fun reportsDir(context: Context): File = File(context.filesDir, "reports").apply { mkdirs() }
}
