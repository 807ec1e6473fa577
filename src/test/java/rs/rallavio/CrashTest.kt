/*
 * Checks the crash path end to end under Robolectric: where the uncaught-exception handler is
 * installed, and what the crash screen shows and does. The handler is invoked directly instead of
 * throwing. Robolectric records the process kill and the started intent, and that intent is then
 * launched as a real CrashActivity. Its Compose UI is queried through the empty compose rule.
 */
package rs.rallavio

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Process
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowProcess

@RunWith(AndroidJUnit4::class)
class CrashTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: CrashApp = ApplicationProvider.getApplicationContext()

    @Test
    fun theCrashHandlerIsInstalledInTheMainProcessButNotInTheCrashScreens() {
        // A marker handler is set first, so the test can tell whether onCreate replaced it.
        val before = Thread.UncaughtExceptionHandler { _, _ -> }
        Thread.setDefaultUncaughtExceptionHandler(before)
        // In the :crash process onCreate must leave the handler alone; in the main process it must
        // install its own.
        ShadowApplication.setProcessName("rs.rallavio:crash")
        app.onCreate()
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler())
        ShadowApplication.setProcessName("rs.rallavio")
        app.onCreate()
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun anUncaughtExceptionOpensTheCrashScreenWhichCopiesReportsAndCloses() {
        val movie = Uri.parse("https://games.example/games/Quest.swf")
        // Creating the player records the movie address in CrashReport.game, which the crash
        // screen later names.
        Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).setData(movie)).create()
        // Called directly, the handler logs, starts the crash screen and kills the process, which
        // Robolectric only records.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val crash = shadowOf(app as Application).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, crash.component?.className)

        ActivityScenario.launch<CrashActivity>(crash).use { screen ->
            compose.onNodeWithText("Rallavio crashed").assertExists()
            // The movie's URL appears as its file name without the extension, as
            // GameService.displayName gives it.
            compose.onNodeWithText("while playing Quest").assertExists()
            // The code is J- followed by the exception's simple class name, as CrashReport.install
            // builds it.
            val code = "Error code J-IllegalStateException (version 8.1.0)"
            val version = "Version: 8.1.0 (2610830) · 85aa9bd63a"
            compose.onNodeWithText(code).assertExists()
            compose.onNodeWithText(version).assertExists()
            compose.onNodeWithText("Settings: D1E0L0M0P0").assertExists()
            compose.onNodeWithText("Crash: java.lang.IllegalStateException: boom", substring = true).assertExists()

            compose.onNodeWithText("Copy details").performClick()
            val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
            // The copied text starts with the code and version lines and carries the settings and
            // crash lines further on.
            assertTrue(copied, copied.startsWith("$code\n$version\nABI: "))
            assertTrue(copied, "\nSettings: D1E0L0M0P0\nCrash: java.lang.IllegalStateException: boom\n" in copied)

            compose.onNodeWithText("Report the bug").performClick()
            val report = shadowOf(app as Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, report.action)
            assertEquals(app.getString(R.string.bug_tracker_url), report.dataString)

            compose.onNodeWithText("Close").performClick()
            screen.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
