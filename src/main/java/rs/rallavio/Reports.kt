package rs.rallavio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import org.json.JSONArray

/** Reports to the server, by way of the native core. The facts come from java, and the
 * native code does the rest. */
internal object Reports {
    /** False if the library can't be loaded at all, in which case reports simply
     * aren't available. */
    private val loaded = CpuCheck.neonOk && runCatching {
        // The load is tried only when CpuCheck.neonOk holds. Otherwise loaded is false without any
        // attempt.
        System.loadLibrary("rallavio_android")
    }.isSuccess

    @Volatile private var initialised = false

    /** Points the core at the crash-report directory. */
    fun init(context: Context) {
        if (initialised || !loaded) return
        runCatching {
            nativeInit(context.applicationContext, CrashReport.reportsDir(context).path)
            // This is set only after nativeInit returns, so a throw leaves it false and the next
            // call tries again.
            initialised = true
        }.onFailure { Log.w("rallavio", "Reports couldn't be set up: $it") }
    }

    /** Builds the report as label/value lines and shows them on the main thread.
     * Nothing is shown if it can't be built. */
    fun preview(
        context: Context,
        reason: String,
        game: String,
        show: (List<Pair<String, String>>) -> Unit,
    ) {
        val app = context.applicationContext
        // The core gets the reports directory before any native call. Without the library, show is
        // never called.
        init(app)
        if (!loaded) return
        val task = Runnable {
            val lines = runCatching {
                nativePreview(
                    ReportFacts.json(app, game),
                    reason,
                    game,
                )
            }.getOrNull()?.let { json ->
                runCatching {
                    JSONArray(json).let { array ->
                        (0 until array.length()).map { index ->
                            array.getJSONArray(index).let {
                                // Each element must be a [label, value] array. One malformed
                                // element makes the whole parse fail, and nothing is shown.
                                it.getString(0) to it.getString(1)
                            }
                        }
                    }
                }.getOrNull()
            }
            // show always runs on the main thread, and only when the lines were built.
            lines?.let { Handler(Looper.getMainLooper()).post { show(it) } }
        }
        // If the thread can't be started, the preview is silently dropped.
        runCatching { Thread(task, "report preview").start() }
    }

    /** Sends off the main thread; done gets the user-facing result text and whether
     * the report was sent, back on the main thread. */
    fun sendManual(
        context: Context,
        reason: String,
        description: String,
        game: String,
        character: String,
        done: (String, Boolean) -> Unit,
    ) {
        val app = context.applicationContext
        init(app)
        background(app, {
            // The proxy is read on the worker thread, not the main one.
            val proxy = SystemProxy.read(app)
            nativeSend(
                ReportFacts.json(app, game),
                reason,
                description,
                game,
                character,
                proxy.proxy,
                proxy.exclusions,
            )
        }) { result ->
            done(resultText(app, result), isSent(result))
        }
    }

    /** Runs work on its own thread, posting the raw result back on main.
     * Anything that can't run (library missing, thread refused, the call throwing)
     * comes back as -1. */
    private fun background(app: Context, work: () -> Long, done: (Long) -> Unit) {
        val task = Runnable {
            val result = runCatching(work).getOrDefault(FAILED)
            Handler(Looper.getMainLooper()).post { done(result) }
        }
        // Even when no work runs, done still gets exactly one -1 on the main thread.
        if (!loaded || !runCatching { Thread(task, "send report").start() }.isSuccess)
            Handler(Looper.getMainLooper()).post { done(FAILED) }
    }

    /** The user-facing text for a send result. */
    internal fun resultText(context: Context, result: Long): String = when {
        // SENT_WITHOUT_NUMBER must be checked before result > 0, or it would be shown as a report number.
        result == SENT_WITHOUT_NUMBER -> context.getString(R.string.report_sent_plain)
        result > 0 -> context.getString(R.string.report_sent, result.toString())
        result == WAIT -> context.getString(R.string.report_wait)
        result == BUSY -> context.getString(R.string.report_busy)
        result == REJECTED -> context.getString(R.string.report_rejected)
        result == NETWORK -> context.getString(R.string.report_network)
        else -> context.getString(R.string.report_failed)
    }

    /**
     * This also counts SENT_WITHOUT_NUMBER as sent, while 0 and every negative value are not.
     */
    private fun isSent(result: Long): Boolean = result > 0

    /** Sent, but without a report number. */
    private const val SENT_WITHOUT_NUMBER = Long.MAX_VALUE
    private const val FAILED = -1L
    private const val NETWORK = -2L
    private const val WAIT = -3L
    private const val BUSY = -4L
    private const val REJECTED = -5L

    @JvmStatic
    private external fun nativeInit(context: Context, reportsDir: String)

    @JvmStatic
    private external fun nativePreview(facts: String, reason: String, game: String): String

    @JvmStatic
    private external fun nativeSend(
        facts: String,
        reason: String,
        description: String,
        game: String,
        character: String,
        proxy: String?,
        exclusions: String?,
    ): Long
}
