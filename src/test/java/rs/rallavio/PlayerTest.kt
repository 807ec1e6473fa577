/*
 * Runs the whole PlayerActivity under Robolectric, advancing the main looper by fixed amounts of
 * virtual time. It checks what the activity's views show and what a report preview lists. The
 * helpers build the activity from an intent carrying the movie URI, collect visible texts
 * depth-first, and wait on the main thread for the preview's key-value lines.
 */
package rs.rallavio

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Intent
import android.net.ConnectivityManager
import android.net.ProxyInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class PlayerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun player(movie: Uri?) =
        Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).setData(movie))

    private fun shownTexts(view: View): List<String> = when {
        // An invisible view hides its whole subtree, so a hidden overlay adds no text.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun coreReport(): Map<String, String> =
        awaitOnMain<List<Pair<String, String>>> { Reports.preview(app, "Other", "quest", it) }.toMap()

    @Test
    fun thePlayerHandsTheMovieToTheCoreAndShowsItsWarmUpUntilDone() {
        val movie = "https://games.example/quest.swf"
        // Sets a direct proxy for the default network, passed as null. The report is then expected
        // to show it as host:port.
        shadowOf(app.getSystemService(ConnectivityManager::class.java))
            .setProxyForNetwork(null, ProxyInfo.buildDirectProxy("proxy.example", 8080))
        val controller = player(Uri.parse(movie)).setup()
        val content = controller.get().findViewById<View>(android.R.id.content)
        // Stale engine caches were checked and the version stamped.
        assertTrue(File(app.filesDir, "rallavio/engine-version").exists())

        // One second in, the warm-up overlay is up, showing a graphics count out of 16 and a
        // percentage. Three seconds later it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val overlay = shownTexts(content)
        assertEquals("Loading", overlay.first())
        assertTrue(overlay.toString(), overlay.any { it.matches(Regex("Compiling graphics: \\d+ of 16")) })
        assertTrue(overlay.toString(), overlay.any { it.matches(Regex("\\d+%")) })

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(emptyList<String>(), shownTexts(content))

        // A critical trim raises the reported memory level to FULL, and pausing below brings it
        // back to FINE.
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        val core = coreReport()
        assertEquals(movie, core["Movie"])
        assertEquals(MemoryPressure.FULL.toString(), core["Memory level"])
        assertEquals("proxy.example:8080", core["Proxy"])

        controller.pause()
        assertEquals(MemoryPressure.FINE.toString(), coreReport()["Memory level"])
    }

    @Test
    fun withoutAMovieThePlayerSaysSoAndFinishes() {
        val controller = player(null).create()
        // With no data URI, the activity shows the no-movie toast and finishes during create.
        assertEquals(app.getString(R.string.player_no_movie), ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().isFinishing)
    }
}
