package rs.rallavio

/** Protobuf's wire format, for building small tombstones in tests. */
object Proto {
    fun varint(value: Long): ByteArray {
        val out = ArrayList<Byte>()
        var rest = value
        while (rest >= 0x80) {
            out += (rest and 0x7f or 0x80).toByte()
            rest = rest ushr 7
        }
        out += rest.toByte()
        return out.toByteArray()
    }

    fun field(number: Int, value: Long) = varint((number shl 3).toLong()) + varint(value)

    fun field(number: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0), ByteArray::plus)
        return varint((number shl 3 or 2).toLong()) + varint(body.size.toLong()) + body
    }

    fun field(number: Int, text: String) = field(number, text.toByteArray())

    /** A backtrace frame of [file] at [pc]. */
    fun frame(file: String, pc: Long = 0x1234, function: String = "") =
        field(1, pc) + field(4, function) + field(6, file)

    /** A thread of the tombstone's thread map, with its frames. */
    fun thread(id: Long, name: String, vararg frames: ByteArray) =
        field(16, field(1, id), field(2, field(1, id), field(2, name), *frames.map { field(4, it) }.toTypedArray()))

    /** The signal, with a fault address when one is given. */
    fun signal(number: Long, code: String, fault: Long? = null) =
        field(10, field(1, number), field(4, code), *listOfNotNull(fault?.let { field(8, 1) + field(9, it) }).toTypedArray())

    /** A SIGSEGV near null in thread 42 ("GLThread 12"), last in the GPU driver after libc. */
    val GL_CRASH = field(6, 42) + signal(11, "SEGV_MAPERR (fault address)", fault = 0x10) +
        thread(1, "main", frame("/apex/bionic/libc.so")) +
        thread(42, "GLThread 12", frame("/apex/bionic/libc.so"), frame("/vendor/lib64/libGLESv2_adreno.so", 0x4f20, "glDrawArrays"))
}
