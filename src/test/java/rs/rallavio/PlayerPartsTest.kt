/*
 * Tests the player's small rule holders directly, without a running player, by calling each one in
 * a set order. Several cases record every write or key event into a list and compare the whole
 * ordered list at the end, so any change in order or in how often something fires breaks them.
 */
package rs.rallavio

import android.content.ComponentCallbacks2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The player's parts: panel keys, the leaving picture, summaries, load errors, the warm-up's and memory pressure's rules. */
class PlayerPartsTest {
    @Test
    fun panelKeysPairEveryDownWithOneUp() {
        val sent = mutableListOf<String>()
        val keys = PanelKeys({ sent += "down $it" }, { sent += "up $it" })
        // A second press of a held key and a second release of a released key send nothing.
        // releaseAll lifts the keys still held in the order they were pressed, and a second
        // releaseAll sends nothing.
        keys.press("a"); keys.press("a"); keys.press("b")
        keys.release("a"); keys.release("a")
        keys.press("c")
        keys.releaseAll(); keys.releaseAll()
        assertEquals(listOf("down a", "down b", "up a", "down c", "up b", "up c"), sent)
    }

    @Test
    fun theLeavingPictureFollowsOnlyAFinishingPlayerThatPlayed() {
        val end = PlayedOnEnd()
        assertFalse(end.pausing(finishing = true))
        end.playOn()
        // A finishing pause reports true only after playOn. leaving follows the latest pause, so a
        // pause that isn't finishing clears it.
        assertTrue(end.pausing(finishing = true) && end.leaving())
        assertFalse(end.pausing(finishing = false) || end.leaving())

        val surface = SurfaceRenewal()
        // A renewal that was asked for is reported by destroyed exactly once. Asking false before
        // destroyed withdraws it.
        assertTrue(surface.ask(true))
        assertTrue(surface.destroyed())
        assertFalse(surface.destroyed())
        surface.ask(true); surface.ask(false)
        assertFalse(surface.destroyed())
    }

    @Test
    fun summariesReachTheGameWhileShownAndTheNoGameLineOtherwise() {
        val written = mutableListOf<String>()
        var works = true
        val write = { bytes: ByteArray -> written += String(bytes); works }
        val state = SummaryState()
        val noGame = String(KillLine.NO_GAME)
        assertTrue(state.note("s1".toByteArray(), write))
        // A 129-byte summary is refused without any write, while the two-byte s1 went through.
        assertFalse(state.note(ByteArray(129), write))
        works = false
        state.hide(write)
        assertTrue(state.note("dropped".toByteArray(), write))
        assertTrue(state.note("dropped".toByteArray(), write))
        assertTrue(state.note("dropped".toByteArray(), write))
        // Three tries of the owed line in all, and no summary while hidden.
        assertEquals(listOf("s1", noGame, noGame, noGame), written)
        // Writes still fail here. The first two failed notes still return true; the third returns
        // false and sets failed. After that, note writes nothing, yet each end call writes the
        // no-game line.
        state.show()
        written.clear()
        assertTrue(state.note("a".toByteArray(), write))
        assertTrue(state.note("b".toByteArray(), write))
        assertFalse(state.note("c".toByteArray(), write))
        assertTrue(state.failed)
        assertFalse(state.note("d".toByteArray(), write))
        state.end(write); state.end(write)
        assertEquals(listOf("a", "b", "c", noGame, noGame), written)
    }

    @Test
    fun theWarmUpShowsAfterAWhileAndGoesForGoodWhenDoneOrGivenUp() {
        // The expected fields pin the decoding. The -0xff case shows that a negative packed value
        // still decodes to non-negative fields.
        assertEquals(WarmUpReading(2, 25, 100), WarmUpReading.decode(0x0000006400001902))
        assertEquals(25, WarmUpReading.decode(0x0000006400001902).percent)
        assertEquals(WarmUpReading(1, 0xffffff, 0xffffff), WarmUpReading.decode(-0xffL))
        // percent is progress over total, capped at 100: 150 of 100 gives 100. It is 0 when total
        // is 0, and 100 once DONE, whatever the counts.
        assertEquals(100, WarmUpReading(2, 150, 100).percent)
        assertEquals(0, WarmUpReading(2, 5, 0).percent)
        assertEquals(100, WarmUpReading(WarmUpReading.DONE, 0, 0).percent)

        val compiling = WarmUpReading(WarmUpReading.COMPILING, 1, 10)
        val gate = WarmUpGate()
        assertFalse(gate.update(WarmUpReading(0, 0, 0), 0))
        assertFalse(gate.update(compiling, 1_000))
        assertFalse(gate.update(compiling, 1_299))
        // Timing starts at the first compiling reading, at 1000 ms. The warm-up stays hidden
        // through 1299 and shows from 1300, 300 ms later, even though that reading is idle.
        assertTrue(gate.update(WarmUpReading(0, 0, 0), 1_300))
        assertEquals(500, gate.elapsed(1_500))
        // DONE hides it for good, even after it has been shown.
        assertFalse(gate.update(WarmUpReading(WarmUpReading.DONE, 10, 10), 1_400))
        assertTrue(gate.finished)
        assertFalse(gate.update(compiling, 1_500))

        val slow = WarmUpGate()
        slow.update(compiling, 1_000)
        // Still compiling at 181 000, 180 s after the start, it shows. One millisecond later it
        // gives up and counts as finished.
        assertTrue(slow.update(compiling, 181_000))
        assertFalse(slow.update(compiling, 181_001))
        assertTrue(slow.finished)
    }

    @Test
    fun memoryPressureMapsTrimLevelsAndCallsMemoryShortBelowOneAndAHalfThresholds() {
        assertEquals(MemoryPressure.FULL, MemoryPressure.forTrim(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)?.first)
        assertEquals(MemoryPressure.TIGHT, MemoryPressure.forTrim(ComponentCallbacks2.TRIM_MEMORY_MODERATE)?.first)
        assertEquals(MemoryPressure.TIGHT, MemoryPressure.forTrim(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)?.first)
        assertEquals(MemoryPressure.FULL, MemoryPressure.forTrim(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)?.first)
        assertEquals(MemoryPressure.TIGHT, MemoryPressure.forTrim(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)?.first)
        assertEquals(MemoryPressure.SHED, MemoryPressure.forTrim(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)?.first)
        assertEquals(MemoryPressure.SHED, MemoryPressure.forTrim(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)?.first)
        // A value that is none of the trim constants maps to null.
        assertNull(MemoryPressure.forTrim(30))
        // The low-memory flag alone makes memory short. Otherwise memory is short when available
        // is below 1.5 × threshold: 299 < 300 is short, 300 is not.
        assertTrue(MemoryPressure.isShort(true, 1_000, 100))
        assertTrue(MemoryPressure.isShort(false, 299, 200))
        assertFalse(MemoryPressure.isShort(false, 300, 200))
    }

    @Test
    fun loadErrorsCountAllButCancelledLoadsAndFiveHundredsAreServerErrors() {
        assertTrue(LoadErrors.isFailure("net::ERR_NAME_NOT_RESOLVED"))
        assertTrue(LoadErrors.isFailure(null))
        // Every error string counts as a failure, null included, except net::ERR_ABORTED.
        assertFalse(LoadErrors.isFailure("net::ERR_ABORTED"))
        assertTrue(LoadErrors.isServerError(500) && LoadErrors.isServerError(599))
        assertFalse(LoadErrors.isServerError(499) || LoadErrors.isServerError(600))
    }
}
