/*
 * Runs small Android-bound parts of the app under Robolectric, each test against the shared
 * CrashApp context. Most tests call a part and check what it wrote or returned. The proxy watcher
 * and memory pressure tests drive the main looper through shadowOf, so broadcasts and delayed
 * callbacks run only when the test idles it.
 */
package rs.rallavio

import android.content.ComponentCallbacks2
import android.content.Intent
import android.net.ConnectivityManager
import android.net.ProxyInfo
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.MalformedURLException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The kill line, player settings, the player cache, embedded movies, load failures, the proxy watcher and memory pressure's hold, on Android. */
@RunWith(AndroidJUnit4::class)
class AppPartsTest {
    private val app: CrashApp = ApplicationProvider.getApplicationContext()

    @Test
    fun theMemoryStateIsNotedInTheKillLine() {
        // The kill-line file is expected to hold exactly the text passed in.
        assertTrue(app.noteMemoryState("tight: TRIM_MEMORY_RUNNING_LOW"))
        assertEquals("tight: TRIM_MEMORY_RUNNING_LOW", File(app.filesDir, "kill-line").readText())
    }

    @Test
    fun playerSettingsHaveDefaultsAndMakeTheSettingsCode() {
        // With nothing saved, every setting takes its default: D is 1 and the others are 0.
        assertEquals("D1E0L0M0P0", PlayerPreferences.settingsCode(app))
        PlayerPreferences.setFrameInterpolation(app, true)
        PlayerPreferences.setPartialRedraw(app, false)
        PlayerPreferences.setAllowPortrait(app, true)
        assertTrue(PlayerPreferences.frameInterpolation(app) && PlayerPreferences.allowPortrait(app))
        assertFalse(PlayerPreferences.partialRedraw(app) || PlayerPreferences.autoScale(app) || PlayerPreferences.softerEdges(app))
        // The three setters flip D from 1 to 0 and M and P from 0 to 1, while E and L keep their
        // defaults.
        assertEquals("D0E0L0M1P1", PlayerPreferences.settingsCode(app))
        PlayerPreferences.setGestureNoticeShown(app)
        assertTrue(PlayerPreferences.gestureNoticeShown(app))
        // Marking the gesture notice as shown changes no letter, so it is not part of the code.
        assertEquals("D0E0L0M1P1", PlayerPreferences.settingsCode(app))
        // Each setting must have its own letter; a duplicate letter would make the set smaller
        // than the list.
        assertEquals(PlayerPreferences.settings.size, PlayerPreferences.settings.map { it.letter }.toSet().size)
    }

    @Test
    fun clearingThePlayerCacheLeavesOnlyTheMarker() {
        val dir = PlayerCache.dir(app)
        File(dir, "entries/one").apply { parentFile!!.mkdirs() }.writeText("1")
        File(dir, "two").writeText("2")
        val strays = java.util.concurrent.LinkedBlockingQueue<Int>()
        // The callback's value is awaited for up to ten seconds and must be 0 with both files
        // gone; afterwards the directory holds only the marker named cleared.
        PlayerCache.clear(app) { strays.put(it) }
        assertEquals(0, strays.poll(10, java.util.concurrent.TimeUnit.SECONDS))
        assertEquals(listOf("cleared"), dir.list()!!.toList())
    }

    @Test
    fun theEmbeddedMovieIsFoundInObjectEmbedOrQuotedText() {
        val page = Uri.parse("https://games.example/play/page.html")
        val nested = """<object data="x.png"><param name="movie" value="game.swf"><param name="FlashVars" value="a=1&amp;b=2">
            <embed src="other.swf"></object><embed src="http://cdn.example/second.swf" type="application/x-shockwave-flash" flashvars="">"""
        // The object's PNG data is passed over in favour of the movie param's game.swf, which is
        // resolved against the page, and its FlashVars come back with &amp; decoded to &.
        val movie = EmbeddedMovie.find(nested, page)!!
        assertEquals(Uri.parse("https://games.example/play/game.swf"), movie.uri)
        assertEquals("a=1&b=2", movie.flashvars)
        assertNull(movie.beside)
        // Data that is flash by its type alone counts when the object closes and over a nested embed.
        val typed = """<object data="/play?id=5" type="application/x-shockwave-flash">"""
        assertEquals(Uri.parse("https://games.example/play?id=5"), EmbeddedMovie.find("$typed</object>", page)?.uri)
        assertEquals(Uri.parse("https://games.example/play?id=5"), EmbeddedMovie.find("""$typed<embed src="other.swf"></object>""", page)?.uri)
        // The second embed is reported as beside only when the toggleSbS script is on the page.
        val sideBySide = EmbeddedMovie.find("$nested<script>function toggleSbS() {}</script>", page)!!
        assertEquals(Uri.parse("http://cdn.example/second.swf"), sideBySide.beside)
        // A quoted path inside a script counts as well, with its escaped slashes undone.
        assertEquals(
            Uri.parse("https://games.example/m/loader.swf?v=2"),
            EmbeddedMovie.find("""<script>swf = "\/m\/loader.swf?v=2";</script>""", page)!!.uri,
        )
        // An ftp address is not taken as a movie, and a page address without a scheme makes
        // resolving throw.
        assertNull(EmbeddedMovie.find("""<embed src="ftp://games.example/a.swf"><p>no movie</p>""", page))
        assertThrows(MalformedURLException::class.java) { EmbeddedMovie.find("""<embed src="bad:x.swf">""", Uri.parse("no-scheme")) }
    }

    @Test
    fun aLoadFailureIsNamedByItsKindWithTheStatus() {
        // The status kind puts the number in the message; proxy gets its own text, and an unknown
        // kind gets the generic one.
        assertEquals("The server answered with status 503.", LoadFailure.message(app, "status", 503))
        assertEquals(app.getString(R.string.load_failed_proxy), LoadFailure.message(app, "proxy", 0))
        assertEquals(app.getString(R.string.load_failed_other), LoadFailure.message(app, "unheard-of", 0))
    }

    @Test
    fun theProxyWatcherTellsTheSettingNowAndOnEachChangeUntilStopped() {
        val told = mutableListOf<SystemProxy.Setting>()
        val watcher = SystemProxy.Watcher(app) { told += it }
        // start() reports the current setting at once, which here is no proxy and no exclusions.
        watcher.start()
        shadowOf(app.getSystemService(ConnectivityManager::class.java))
            .setProxyForNetwork(null, ProxyInfo.buildDirectProxy("proxy.example", 3128, listOf(" intranet ", "")))
        app.sendBroadcast(Intent("android.intent.action.PROXY_CHANGE").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        watcher.stop()
        app.sendBroadcast(Intent("android.intent.action.PROXY_CHANGE").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // The exclusion list is trimmed and its empty entry dropped; the broadcast after stop()
        // adds nothing.
        assertEquals(listOf(SystemProxy.Setting(null, ""), SystemProxy.Setting("proxy.example:3128", "intranet")), told)
    }

    @Test
    fun aRaisedMemoryLevelIsHeldThenEasedAndShedIsPassedStraightOn() {
        val applied = mutableListOf<Int>()
        val memory = MemoryPressure(app) { level, _ -> applied += level }
        // Expected levels: RUNNING_LOW gives 1, onLowMemory gives 2, the second RUNNING_LOW gives
        // nothing while 2 is held, and each UI_HIDDEN gives 3, passed on both times.
        memory.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        memory.onLowMemory()
        memory.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        memory.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        memory.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // One millisecond short of HOLD_MS nothing eases; the last millisecond brings the level
        // back to 0, and stop() leaves no further call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MemoryPressure.HOLD_MS - 1))
        assertEquals(listOf(1, 2, 3, 3), applied)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf(1, 2, 3, 3, 0), applied)
        memory.stop()
        assertEquals(5, applied.size)
    }
}
