/*
 * Launches an activity chosen by system properties and prints its screen at launch and after each
 * simulated second. Each round prints either the Compose semantics texts or the visible views,
 * followed by the latest toast.
 */
package rs.rallavio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts one activity under Robolectric, the app's host here, and prints what its screen shows,
 * once at the start and after each second the main looper runs. Not part of the test run:
 *
 *     mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dactivity=PlayerActivity \
 *         -Ddata=https://host/movie.swf -Dseconds=3 -Dextras='rs.rallavio.CRASH_CODE=J-Oops;rs.rallavio.CRASH_GAME=Quest'
 */
@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent().setClassName(app, "rs.rallavio." + System.getProperty("activity", "MainActivity"))
        System.getProperty("data")?.let { intent.data = Uri.parse(it) }
        // Extras are separated by ';', and an entry without '=' is dropped. The key ends at the
        // first '=', so a value may itself contain '='.
        System.getProperty("extras")?.split(';')?.filter { '=' in it }
            ?.forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        val scenario = ActivityScenario.launch<Activity>(intent)
        // The range includes both ends, so seconds=3 prints four rounds. Round 0 prints before the
        // looper has run at all.
        for (second in 0..System.getProperty("seconds", "0").toInt()) {
            if (second > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            println("--- ${intent.component?.shortClassName} after $second s ---")
            val finished = scenario.state == Lifecycle.State.DESTROYED
            if (finished) println("The activity has finished itself.") else scenario.onActivity { println(screen(it)) }
            ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
            // Once the activity is destroyed, the loop ends after printing its last toast.
            if (finished) break
        }
    }

    /** The texts and roles of the Compose semantics tree where the activity shows Compose, else its visible views'. */
    private fun screen(activity: Activity): String =
        runCatching {
            // With no Compose content this throws, and getOrElse falls back to walking the views.
            // Only the Text and Role lines are kept, without their tree-drawing prefix.
            compose.onRoot().printToString(Int.MAX_VALUE).lines()
                .filter { "Text = " in it || "Role = " in it }.joinToString("\n") { it.trimStart(' ', '|') }
        }.getOrElse { StringBuilder().also { views(activity.window.decorView, it, 0) }.toString() }

    private fun views(view: View, out: StringBuilder, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        // Button is checked before TextView because a Button is a TextView. Empty texts and other
        // kinds of view print nothing, but their children are still walked one level deeper.
        when (view) {
            is Button -> "[${view.text}]"
            is TextView -> view.text.toString().ifEmpty { null }
            is ProgressBar -> "progress ${view.progress} of ${view.max}"
            else -> null
        }?.let { out.append("  ".repeat(depth)).append(it).append('\n') }
        if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i), out, depth + 1)
    }
}
