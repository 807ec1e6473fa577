package rs.rallavio

/**
 * Turns tombstone protobufs and ANR traces into short report text.
 */
object Tombstone {

    /** A heap error's crash code and its report lines. */
    class HeapBug(val code: String, val lines: String)

    /** The top-level fields of a protobuf message, read without a schema. */
    class Fields(bytes: ByteArray) {
        private val fields = ArrayList<Pair<Int, Any>>()
        private var pos = 0

        init {
            while (pos < bytes.size) {
                val key = readVarint(bytes)
                val number = (key ushr 3).toInt()
                when ((key and 7).toInt()) {
                    0 -> fields.add(number to readVarint(bytes))
                    1 -> pos += 8
                    2 -> {
                        val length = readVarint(bytes).toInt()
                        fields.add(number to bytes.copyOfRange(pos, pos + length))
                        pos += length
                    }
                    5 -> pos += 4
                    else -> throw IllegalArgumentException("Not a protobuf message")
                }
            }
        }

        private fun readVarint(bytes: ByteArray): Long {
            var value = 0L
            var shift = 0
            while (true) {
                val byte = bytes[pos++].toInt()
                value = value or ((byte and 127).toLong() shl shift)
                if (byte and 128 == 0) return value
                shift += 7
            }
        }

        fun varint(number: Int): Long? = fields.firstOrNull { it.first == number }?.second as? Long

        fun messages(number: Int): List<Fields> = fields.filter { it.first == number }
            .mapNotNull { (it.second as? ByteArray)?.let(::Fields) }

        fun message(number: Int): Fields? = messages(number).firstOrNull()

        /** The first length-delimited field with this number, as UTF-8 text. */
        fun string(number: Int): String? =
            (fields.firstOrNull { it.first == number }?.second as? ByteArray)?.toString(Charsets.UTF_8)
    }

    private val glEntryPoint = Regex("")

    /** A library's file name; an `.apk` is called `app`. */
    private fun fileName(path: String): String {
        val name = path.substringAfterLast('/')
        return if (name.endsWith(".apk")) "app" else name
    }

    /** The library the crashing thread was executing in, called `app` for an `.apk`. */
    fun crashingLibrary(tombstone: Fields): String? {
        val tid = tombstone.varint(TOMBSTONE_TID) ?: return null
        val thread = tombstone.messages(TOMBSTONE_THREADS).mapNotNull { it.message(MAP_VALUE) }
            .firstOrNull { it.varint(THREAD_ID) == tid } ?: return null
        val file = thread.messages(THREAD_BACKTRACE).mapNotNull { it.string(FRAME_FILE_NAME)?.substringAfterLast('/') }
            .firstOrNull { it.isNotEmpty() && it != "libc.so" } ?: return null
        return if (file.endsWith(".apk")) "app" else file.removePrefix("lib").removeSuffix("")
    }

    /** The memory error of the first cause that has one, as a crash code and report lines. */
    fun heapBug(tombstone: Fields?): HeapBug? = runCatching heapBug@{
        if (tombstone == null) return@heapBug null
        val cause = tombstone.messages(TOMBSTONE_CAUSES).firstOrNull { it.message(CAUSE_MEMORY_ERROR) != null } ?: return@heapBug null
        val error = cause.message(CAUSE_MEMORY_ERROR)!!
        val tool = when (error.varint(ERROR_TOOL) ?: 0L) {
            0L -> ""
            1L -> ""
            else -> return@heapBug null
        }
        val type = when (error.varint(ERROR_TYPE) ?: 0L) {
            1L -> ""
            2L -> "double-free"
            3L -> "invalid-free"
            4L -> "overflow"
            5L -> "underflow"
            else -> "other"
        }
        val detail = error.message(ERROR_HEAP)
        val attributed = crashingLibrary(tombstone) ?: "unknown"
        val lines = listOfNotNull(
            cause.string(CAUSE_TEXT)?.ifEmpty { null }?.take(120)?.let { "" + it },
            detail?.stack("allocated", HEAP_ALLOCATION_BACKTRACE),
            detail?.stack("freed", HEAP_DEALLOCATION_BACKTRACE),
        ).joinToString("\n").take(GWP_CHARS)
        HeapBug("$tool-$type-$attributed", lines)
    }.getOrNull()

    /** The first frames of a heap backtrace, skipping leading `libc.so` frames unless nothing else is left. */
    private fun Fields.stack(title: String, number: Int): String? {
        val inAppCode = messages(number).let { all -> all.dropWhile { fileName(it.string(FRAME_FILE_NAME) ?: "") == "libc.so" }.ifEmpty { all } }
            .take(GWP_FRAMES)
        if (inAppCode.isEmpty()) return null
        return title + "" + inAppCode.joinToString("\n") { frameLine(it) }
    }

    /** A frame as its library, relative pc and, when known, function and offset. */
    private fun frameLine(frame: Fields): String {
        val library = frame.string(FRAME_FILE_NAME)?.ifEmpty { null }?.let(::fileName) ?: "?"
        val offset = java.lang.Long.toHexString(frame.varint(FRAME_REL_PC) ?: 0)
        val function = frame.string(FRAME_FUNCTION_NAME)?.ifEmpty { null }?.take(70)?.let { " $it+${frame.varint(FRAME_FUNCTION_OFFSET) ?: 0}" }
        return library + "" + offset + (function ?: "")
    }

    /** The thread the crash is attributed to. */
    private fun crashedThread(tombstone: Fields): Fields? {
        val tid = tombstone.varint(TOMBSTONE_TID) ?: return null
        return tombstone.messages(TOMBSTONE_THREADS).mapNotNull { it.message(MAP_VALUE) }
            .firstOrNull { it.varint(THREAD_ID) == tid }
    }

    /**
     * The identifying facts of a tombstone: the crashed thread's name, its first function matching [glEntryPoint], the fault address, and the process's PSS and RSS in MB.
     */
    fun facts(tombstone: Fields?, pssKb: Long?, rssKb: Long?): String {
        val thread = tombstone?.let { runCatching { crashedThread(it) }.getOrNull() }
        val signal = tombstone?.let { runCatching { it.message(TOMBSTONE_SIGNAL) }.getOrNull() }
        val threadName = thread?.string(THREAD_NAME)?.ifEmpty { null }
        val glThread = thread?.let { runCatching { it.messages(THREAD_BACKTRACE).mapNotNull { frame -> frame.string(FRAME_FUNCTION_NAME) }.firstOrNull(glEntryPoint::matches) }.getOrNull() }
        val faultAddress = signal?.takeIf { (it.varint(SIGNAL_HAS_FAULT_ADDRESS) ?: 0) != 0L }?.varint(SIGNAL_FAULT_ADDRESS)
        val fault = when {
            faultAddress == null -> "-"
            faultAddress in 0L..65535L -> "near null"
            else -> "" + java.lang.Long.toHexString(faultAddress)
        }
        return "thread " + (threadName ?: "-") + "" + (glThread ?: "-") + " \u00b7 fault " + fault + "" + pssKb.mb() + "" + rssKb.mb()
    }

    private fun Long?.mb() = this?.takeIf { it > 0 }?.let { (it / 1024).toString() + "" } ?: "-"

    /** The fault, the abort message, the crashed thread's frames and the heap bug's lines, one per line. */
    fun details(tombstone: Fields?, heapBug: HeapBug? = Tombstone.heapBug(tombstone)): String? {
        if (tombstone == null) return null
        val header = listOfNotNull(
            runCatching { faultLine(tombstone) }.getOrNull(),
            runCatching { tombstone.string(TOMBSTONE_ABORT_MESSAGE)?.ifEmpty { null }?.let { "abort: ${it.take(240)}" } }.getOrNull(),
        )
        return (header + runCatching { frameLines(tombstone) }.getOrDefault(emptyList()) + listOfNotNull(heapBug?.lines?.ifEmpty { null }))
            .joinToString("\n").ifEmpty { null }
    }

    /** What the signal describes, the first cause, and the mapping containing the fault address. */
    private fun faultLine(tombstone: Fields): String? {
        val signal = tombstone.message(TOMBSTONE_SIGNAL)
        val cause = tombstone.message(TOMBSTONE_CAUSES)?.string(CAUSE_TEXT)?.ifEmpty { null }?.take(80)
        val address = signal?.takeIf { (it.varint(SIGNAL_HAS_FAULT_ADDRESS) ?: 0) != 0L }?.varint(SIGNAL_FAULT_ADDRESS)
        val mapping = address?.let { mappingAt(tombstone, it) }
        return listOfNotNull(signal?.string(SIGNAL_CODE_NAME)?.substringBefore(' ')?.ifEmpty { null }, cause, mapping).joinToString("").ifEmpty { null }
    }

    /** The name of the mapping containing the address, or of the mapping before it. */
    private fun mappingAt(tombstone: Fields, address: Long): String {
        /** Only the low 56 bits of the address are compared. */
        val value = address.toULong() and 0x00ff_ffff_ffff_ffffUL
        /** The last mapping starting at or below the address, named when none contains it. */
        var closest: Fields? = null
        for (mapping in tombstone.messages(TOMBSTONE_MAPPINGS)) {
            val start = (mapping.varint(MAPPING_BEGIN) ?: 0).toULong()
            val end = (mapping.varint(MAPPING_END) ?: 0).toULong()
            if (value in start until end) return "" + mappingName(mapping)
            if (start <= value) closest = mapping
        }
        return "unmapped, after ${closest?.let(::mappingName) ?: "nothing"}"
    }

    private fun mappingName(mapping: Fields) = mapping.string(MAPPING_NAME)?.ifEmpty { null }?.let(::fileName) ?: "anonymous"

    fun anrStacks(lines: Sequence<String>): String? {
        /** The threads to keep, and how many frames of each. */
        val wanted = mapOf("android_main" to ANR_GAME_FRAMES, "main" to ANR_FRAMES)
        val dumps = HashMap<String, MutableList<String>>()
        var limitFrames = 0
        var current: MutableList<String>? = null
        for (line in lines.take(ANR_LINES)) {
            if (line.startsWith('"')) {
                val name = line.substring(1).substringBefore('"')
                limitFrames = wanted[name] ?: 0
                current = if (name in wanted) dumps.getOrPut(name) { ArrayList() } else null
                /** Every wanted thread has been seen, and another thread starts. */
                if (current == null && dumps.keys.containsAll(wanted.keys)) break
                continue
            }
            val frame = line.trim()
            if (current != null && current.size < limitFrames && (frame.startsWith("native: ") || frame.startsWith(""))) {
                val short = anrFrame(frame)
                if (!isFutexFrame(short)) current.add(short)
            }
        }
        return wanted.keys.mapNotNull { name -> dumps[name]?.takeIf(List<String>::isNotEmpty)?.let { "$name:\n${it.joinToString("\n")}" } }
            .joinToString("\n").ifEmpty { null }
    }

    /** Whether a shortened frame is a `syscall` or futex wait in `libc.so`. */
    fun isFutexFrame(short: String): Boolean = short.split(*charArrayOf()).let { it.size >= 3 && it[1].startsWith("libc.so+") && (it[2].startsWith("syscall") || it[2].contains("futex")) }

    /** An ANR frame shortened to its library, pc and symbol, or to the last two parts of its method name. */
    fun anrFrame(frame: String): String {
        if (frame.startsWith("")) {
            val rest = frame.removePrefix("")
            val method = rest.substringBefore('(')
            return ("" + method.split(*charArrayOf()).takeLast(2).joinToString(".") + rest.removePrefix(method)).take(90)
        }
        val match = Regex("").find(frame) ?: return frame.removePrefix("native: ").take(90)
        val (index, pc, path, rest) = match.destructured
        /** Drops build ids, offsets and unknown symbols. */
        val detail = rest.replace(Regex("""\s*\(BuildId: [^)]*\)"""), "")
            .replace(Regex("""\s*\(offset (0x)?[0-9a-f]+\)"""), "").replace("(???)", "")
            .trim().removePrefix("(").removeSuffix(")").take(60)
        val line = index + " " + fileName(path) + "" + pc.trimStart('0').ifEmpty { "0" }
        return if (detail.isEmpty()) line else "$line $detail"
    }

    private fun frameLines(tombstone: Fields): List<String> {
        val frames = crashedThread(tombstone)?.messages(THREAD_BACKTRACE) ?: emptyList()
        /** The build id of the first frame in the app. */
        val buildId = frames.firstOrNull { fileName(it.string(FRAME_FILE_NAME) ?: "") == "app" }?.string(FRAME_BUILD_ID)?.take(16)
        return frames.take(FRAMES).mapIndexed { index, frame -> "#$index ${frameLine(frame)}" } + listOfNotNull(buildId?.let { "app build $it" })
    }

    /** The number of the signal that killed the process. */
    fun signal(tombstone: Fields) = tombstone.message(TOMBSTONE_SIGNAL)?.varint(SIGNAL_NUMBER)

    /**
     * The group code of a native crash.
     */
    fun nativeCode(signal: Long, library: String?, heapBug: HeapBug?) = heapBug?.code ?: ("" + signal + (library?.let { "-$it" } ?: ""))

    // Tombstone
    private const val TOMBSTONE_TID = 6
    private const val TOMBSTONE_SIGNAL = 10
    private const val TOMBSTONE_ABORT_MESSAGE = 14
    private const val TOMBSTONE_CAUSES = 15
    private const val TOMBSTONE_THREADS = 16
    private const val TOMBSTONE_MAPPINGS = 17

    // Thread
    private const val THREAD_ID = 1
    private const val THREAD_NAME = 2
    private const val MAP_VALUE = 2
    private const val THREAD_BACKTRACE = 4

    // ThreadBacktrace
    private const val FRAME_REL_PC = 1
    private const val FRAME_FUNCTION_NAME = 4
    private const val FRAME_FUNCTION_OFFSET = 5
    private const val FRAME_FILE_NAME = 6
    private const val FRAME_BUILD_ID = 8

    // Signal
    private const val SIGNAL_NUMBER = 1
    private const val SIGNAL_CODE_NAME = 4
    private const val SIGNAL_HAS_FAULT_ADDRESS = 8
    private const val SIGNAL_FAULT_ADDRESS = 9

    // Cause
    private const val CAUSE_TEXT = 1
    private const val CAUSE_MEMORY_ERROR = 2

    // MemoryError
    private const val ERROR_TOOL = 1
    private const val ERROR_TYPE = 2
    private const val ERROR_HEAP = 3

    // HeapObject
    private const val HEAP_ALLOCATION_BACKTRACE = 4
    private const val HEAP_DEALLOCATION_BACKTRACE = 6

    // MemoryMapping
    private const val MAPPING_BEGIN = 1
    private const val MAPPING_END = 2
    private const val MAPPING_NAME = 7

    // Shared
    private const val FRAMES = 12

    private const val GWP_CHARS = 1500
    private const val GWP_FRAMES = 8
    private const val ANR_GAME_FRAMES = 12
    private const val ANR_FRAMES = 8
    private const val ANR_LINES = 100_000
}
