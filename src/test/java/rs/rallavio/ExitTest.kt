/*
 * Simulates a recorded exit from a previous run and restarts the app to see what the crash screen
 * receives. exited() registers one ApplicationExitInfo with the shadow ActivityManager. restart()
 * calls onCreate, whose crash handling reads that exit and starts CrashActivity, and returns the
 * intent Robolectric recorded.
 */
package rs.rallavio

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/** A native crash or an ANR of the last run is shown on the crash screen at the next start, once. */
@RunWith(AndroidJUnit4::class)
class ExitTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: CrashApp = ApplicationProvider.getApplicationContext()

    private fun exited(reason: Int, trace: ByteArray) {
        // Every exit gets timestamp 1000 and status 11, so a trace that yields no signal falls
        // back to 11.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(1_000).setStatus(11)
                .setPss(4096).setRss(8192).setTraceInputStream(ByteArrayInputStream(trace)).build(),
        )
    }

    /** Starts the app again; the crash screen it opens, if any. */
    private fun restart(): Intent? {
        app.onCreate()
        return shadowOf(app as Application).nextStartedActivity
    }

    @Test
    fun aNativeCrashIsShownWithItsCodeAndFactsOnce() {
        // The test expects signal 11 and the GLESv2_adreno library in the code, which makes the
        // screen use the GL-context text.
        exited(ApplicationExitInfo.REASON_CRASH_NATIVE, Proto.GL_CRASH)
        val crash = restart()!!
        assertEquals(CrashActivity::class.java.name, crash.component?.className)
        val code = crash.getStringExtra(CrashActivity.EXTRA_CODE)!!
        assertTrue(code, code.contains("11-GLESv2_adreno"))
        ActivityScenario.launch<CrashActivity>(crash).use {
            compose.onNodeWithText(app.getString(R.string.crashed_gl_context)).assertExists()
            compose.onNodeWithText("Crash: thread GLThread 12", substring = true).assertExists()
            compose.onNodeWithText("glDrawArrays", substring = true).assertExists()
        }
        // Drains every intent started while the screen ran, so the next check sees only what the
        // restart starts.
        while (shadowOf(app as Application).nextStartedActivity != null) continue
        // By now the exit at 1000 is expected to be marked as shown, so no exit is newer than the
        // stored one.
        assertNull(restart())
    }

    @Test
    fun anAnrShowsTheMainThreadsStack() {
        val trace = "\"main\" prio=5 tid=1 Blocked\n  at game.Loop.waitFor(Loop.java:12)\n  at game.Loop.run(Loop.java:3)\n"
        exited(ApplicationExitInfo.REASON_ANR, trace.toByteArray())
        val anr = restart()!!
        assertEquals("ANR", anr.getStringExtra(CrashActivity.EXTRA_CODE))
        val facts = anr.getStringExtra(CrashActivity.EXTRA_FACTS)!!
        // The expected facts name the thread, then list its frames with the indentation removed.
        assertTrue(facts, facts.startsWith("main:\nat game.Loop.waitFor(Loop.java:12)\nat game.Loop.run"))
    }

    @Test
    fun aTombstoneThatDoesNotParseStillOpensTheCrashScreenWithTheExitsSignal() {
        // A single byte that the test expects not to parse as a tombstone; the code then ends in
        // the exit's status, 11.
        exited(ApplicationExitInfo.REASON_CRASH_NATIVE, byteArrayOf(0x0b))
        val crash = restart()!!
        assertTrue(crash.getStringExtra(CrashActivity.EXTRA_CODE)!!.endsWith("11"))
        assertTrue(crash.getStringExtra(CrashActivity.EXTRA_FACTS)!!.startsWith("thread -"))
    }
}
