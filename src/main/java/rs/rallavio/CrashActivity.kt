/*
 * Shows the crash screen. onCreate calls CrashReport.clear, then builds everything up front: the
 * game name, error code and captured facts from the launching intent, the app version, and
 * CrashDetails' version and lines. These are joined into a plain-text report. CrashScreen gets the
 * values plus callbacks to open the bug tracker, copy the report or close the task. Finishing the
 * screen then ends this process in onDestroy.
 */
package rs.rallavio

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import rs.rallavio.ui.theme.RallavioTheme

/**
 * The crash screen.
 */
class CrashActivity : ComponentActivity() {
    companion object {
        /**
         * EXTRA_CODE and EXTRA_FACTS may be missing; without them the error-code line and the
         * crash detail are simply left out.
         */
        const val EXTRA_GAME = "rs.rallavio.CRASH_GAME"
        const val EXTRA_CODE = "rs.rallavio.CRASH_CODE"
        const val EXTRA_FACTS = "rs.rallavio.CRASH_FACTS"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        CrashReport.clear(this)

        val game = GameService.displayName(intent.getStringExtra(EXTRA_GAME))
        val code = intent.getStringExtra(EXTRA_CODE)
        // A failed lookup or a null versionName both become an empty string.
        val version = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull().orEmpty()

        val runtime = CrashDetails.version(this)
        val captured = intent.getStringExtra(EXTRA_FACTS)

        // The captured facts go last, labelled with detail_crash, and only when the extra was
        // present.
        val details = CrashDetails.lines(this) +
            listOfNotNull(captured?.let { getString(R.string.detail_crash) to it })

        // The text the copy button puts on the clipboard, one detail per line.
        val report = listOfNotNull(
            code?.let { getString(R.string.error_code, it, version) },
        ).plus(getString(R.string.detail_line, getString(R.string.detail_version), runtime))
            .plus(details.map { (k, v) -> getString(R.string.detail_line, k, v) })
            .joinToString("\n")

        setContent {
            RallavioTheme {
                CrashScreen(
                    game = game,
                    code = code,
                    version = version,
                    fullVersion = runtime,
                    details = details,
                    onReport = {
                        try {
                            // If no app can open the tracker URL, the tap does nothing.
                            startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.bug_tracker_url))),
                            )
                        } catch (_: ActivityNotFoundException) {
                        }
                    },
                    onCopy = { copy(report) },
                    onClose = { finishAndRemoveTask() },
                )
            }
        }
    }

    private fun copy(report: String) {
        Log.i("rallavio", "Crash details copied:\n$report")
        // A RuntimeException from the clipboard is logged and returns early, so no "copied" toast
        // is shown.
        try {
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText(getString(R.string.copy_details), report))
        } catch (t: RuntimeException) {
            Log.w("rallavio", "Couldn't copy the crash details", t)
            return
        }
        // Android 13+ shows its own confirmation for clipboard copies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
        }
    }

    /** Ends this process once the screen is finished. */
    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false when the activity is destroyed for a configuration change such as
        // rotation, so the process survives that case.
        if (isFinishing) Process.killProcess(Process.myPid())
    }
}
