/*
 * Checks the tombstone reader against protobuf bytes built with Proto. It runs from the raw field
 * reader up to the crash code, facts and detail lines of a native crash, and then the stacks taken
 * from an ANR trace. Each case builds the smallest message that picks one branch, often by adding
 * a field to the shared GL crash or leaving one out.
 */
package rs.rallavio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.rallavio.Proto.field
import rs.rallavio.Proto.frame
import rs.rallavio.Proto.signal
import rs.rallavio.Proto.thread

class TombstoneTest {
    /**
     * Joins the encoded fields into one message body.
     */
    private fun fields(vararg parts: ByteArray) = Tombstone.Fields(parts.fold(ByteArray(0), ByteArray::plus))

    @Test
    fun fieldsReadVarintsAndLengthDelimitedFieldsAndSkipFixedOnes() {
        // Wire types 1 and 5 carry eight and four fixed bytes. They must be skipped by length, or
        // the fields after them won't parse.
        val fixed64 = Proto.varint(2 shl 3 or 1) + ByteArray(8) { 0x7f }
        val fixed32 = Proto.varint(4 shl 3 or 5) + ByteArray(4) { 0x7f }
        val message = fields(field(1, 300), fixed64, field(3, "abc"), fixed32, field(5, field(1, 7)), field(5, field(1, 8)))
        assertEquals(300L, message.varint(1))
        assertEquals("abc", message.string(3))
        assertEquals(listOf(7L, 8L), message.messages(5).map { it.varint(1) })
        assertNull(message.varint(2))
        // Reading a field as the wrong kind gives null: field 3 is length-delimited, and field 2
        // is a skipped fixed field.
        assertNull(message.varint(3))
        // Wire type 3 is refused when the message is built, not when it is read.
        assertThrows(IllegalArgumentException::class.java) { fields(Proto.varint(1 shl 3 or 3)) }
    }

    @Test
    fun theCrashingLibraryIsTheCrashedThreadsFirstFrameOutsideLibc() {
        val gl = Tombstone.crashingLibrary(Tombstone.Fields(Proto.GL_CRASH))!!
        assertTrue(gl, gl.startsWith("GLESv2_adreno"))
        // Field 6 names the crashed thread, and that thread's first frame outside libc decides the
        // library. A frame in the APK is reported as app.
        val inApk = fields(field(6, 5), thread(5, "GameThread", frame("/system/lib64/libc.so"), frame("/data/app/rs/base.apk")))
        assertEquals("app", Tombstone.crashingLibrary(inApk))
        assertNull(Tombstone.crashingLibrary(fields(thread(5, "GameThread", frame("/data/app/rs/base.apk")))))
        // A missing crashed-thread field, or one naming a thread that isn't in the map, gives
        // null.
        assertNull(Tombstone.crashingLibrary(fields(field(6, 9), thread(5, "GameThread", frame("/data/app/rs/base.apk")))))
    }

    @Test
    fun theHeapBugIsThatOfTheFirstCauseThatHasOne() {
        fun error(tool: Long, type: Long) = field(2, field(1, tool), field(2, type), field(3, field(4, frame("/apex/libc.so")), field(4, frame("/data/lib/libgame.so"))))
        val tombstone = fields(
            Proto.GL_CRASH,
            field(15, field(1, "no memory error here")),
            field(15, field(1, "use after free"), error(1, 2)),
            field(15, field(1, "second"), error(0, 4)),
        )
        // The first cause has no memory error and is passed over. The second supplies the bug, and
        // the crashing library is added to its code.
        val bug = Tombstone.heapBug(tombstone)!!
        assertTrue(bug.code, bug.code.contains("-double-free-GLESv2_adreno"))
        assertTrue(bug.lines, bug.lines.contains("use after free"))
        assertTrue(bug.lines, bug.lines.contains("libgame.so") && !bug.lines.contains("libc.so"))
        // Given a heap bug, nativeCode returns the bug's code unchanged. Without one, it builds
        // the code from the signal and the library.
        assertEquals(bug.code, Tombstone.nativeCode(11, "GLESv2_adreno", bug))
        // A memory error from tool 2 gives no heap bug, and neither does a tombstone with no
        // causes.
        assertNull(Tombstone.heapBug(fields(Proto.GL_CRASH, field(15, field(1, "other tool"), error(2, 2)))))
        assertNull(Tombstone.heapBug(Tombstone.Fields(Proto.GL_CRASH)))
        assertTrue(Tombstone.nativeCode(6, "game", null).contains("6-game"))
    }

    @Test
    fun factsNameTheThreadAndTheFaultNearNullOrItsAddress() {
        val nearNull = Tombstone.facts(Tombstone.Fields(Proto.GL_CRASH), 2048, 4096)
        assertTrue(nearNull, nearNull.startsWith("thread GLThread 12") && nearNull.contains(" · fault near null"))
        val far = Tombstone.facts(fields(field(6, 42), signal(11, "SEGV_MAPERR", fault = 0x7f001000)), null, null)
        // An address far from null is printed as bare hex. With no crashed thread or address, each
        // part shows '-'.
        assertTrue(far, far.contains(" · fault 7f001000"))
        val none = Tombstone.facts(fields(signal(6, "SI_TKILL")), null, null)
        assertTrue(none, none.startsWith("thread -") && none.contains(" · fault -"))
    }

    @Test
    fun theFaultLineNamesTheMappingHoldingTheAddressOrTheOneBeforeIt() {
        fun mapping(begin: Long, end: Long, name: String) = field(17, field(1, begin), field(2, end), field(7, name))
        val maps = mapping(0x1000, 0x2000, "/system/lib64/libfirst.so") + mapping(0x5000, 0x6000, "/data/lib/libsecond.so")
        fun faultLine(address: Long) = Tombstone.details(fields(signal(11, "SEGV_MAPERR (x)", address), maps))!!.lines().first()
        assertTrue(faultLine(0x5800).contains("libsecond.so"))
        // An address between mappings names the mapping before it. An address before every mapping
        // says nothing.
        assertTrue(faultLine(0x3000).contains("unmapped, after libfirst.so"))
        assertTrue(faultLine(0x800).contains("unmapped, after nothing"))
        val frames = Tombstone.details(Tombstone.Fields(Proto.GL_CRASH))!!.lines()
        // The driver frame is the thread's second frame, #1, and its function is followed by +0.
        assertTrue(frames.toString(), frames.any { it.startsWith("#1 libGLESv2_adreno.so") && it.endsWith(" glDrawArrays+0") })
        assertNull(Tombstone.details(null))
    }

    @Test
    fun anrStacksKeepTheWantedThreadsFramesUpToTheirLimits() {
        val trace = listOf("\"main\" prio=5 tid=1 Native") + (1..10).map { "  at game.Main.step$it(Main.java:$it)" } +
            "\"Binder:1\" prio=5 tid=2" + "  at android.os.Binder.execTransact(Binder.java:1)" +
            "\"android_main\" prio=5 tid=3" + (1..15).map { "  native: #0$it pc 00001234  /data/lib/libgame.so" } +
            "\"other\" prio=5" + "  at never.Shown.frame(Shown.java:1)"
        val stacks = Tombstone.anrStacks(trace.asSequence())!!.lines()
        assertEquals("android_main:", stacks.first())
        // android_main comes first even though main appears first in the trace, and both are cut
        // short. Twelve lines lie between the two headers for 15 frames, and 8 follow main's
        // header for 10.
        assertEquals(12, stacks.indexOf("main:") - 1)
        assertEquals(8, stacks.size - stacks.indexOf("main:") - 1)
        // Threads other than these two are left out.
        assertTrue(stacks.none { it.contains("Binder") || it.contains("never") })
        val late = List(100_000) { "filler" } + "\"main\" prio=5" + "  at game.Main.step(Main.java:1)"
        // A main thread that appears only after 100 000 filler lines is not reached, and with no
        // wanted thread the result is null.
        assertNull(Tombstone.anrStacks(late.asSequence()))
    }
}
