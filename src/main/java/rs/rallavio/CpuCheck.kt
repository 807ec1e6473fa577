package rs.rallavio

import android.os.Build
import android.os.Process
import android.util.Log
import java.io.File

/**
 * Checks whether a 32-bit ARM process runs on a processor with NEON, going by
 * `/proc/cpuinfo`.
 */
object CpuCheck {
    /** Read once. Only 32-bit ARM processes are actually checked. */
    val neonOk: Boolean by lazy {
        try {
            check()
        } catch (t: Throwable) {
            // Rather carry on than refuse to start over the check itself failing
            Log.w("rallavio", "CPU: couldn't check for NEON ($t), carrying on")
            true
        }
    }

    private fun check(): Boolean {
        if (Process.is64Bit()) return true
        // Not armv7: nothing to check
        if (Build.SUPPORTED_32_BIT_ABIS.firstOrNull()?.startsWith("armeabi") != true) return true

        // Read fully before the file closes, so the check and the log below see the same lines.
        val lines = File("/proc/cpuinfo").useLines { it.toList() }
        val ok = neonIn(lines)
        if (!ok) {
            val features = lines.firstOrNull { it.startsWith("Features", true) }
            Log.e("rallavio", "CPU: no NEON ($features): this device's processor isn't supported")
        }
        return ok
    }

    /**
     * Text after the first colon, trimmed: "Features\t: half thumb neon" gives "half thumb neon".
     * A line with no colon gives "", which counts as empty.
     */
    private fun value(line: String): String = line.substringAfter(':', "").trim()
    private fun named(line: String, name: String): Boolean =
        line.trimStart().startsWith(name, ignoreCase = true)

    /**
     * Whether the processor described by [lines] (the lines of `/proc/cpuinfo`)
     * should be taken as having NEON.
     */
    fun neonIn(lines: List<String>): Boolean {
        val features = lines.filter { named(it, "Features") }.map(::value)
        // No Features line: nothing to go on, so carry on.
        if (features.isEmpty()) return true
        // An empty Features line tells us nothing either.
        if (features.any { it.isEmpty() }) return true

        // Any core reporting ARMv8 or later counts.
        val archs = lines.filter { named(it, "CPU architecture") }
            .mapNotNull { value(it).takeWhile(Char::isDigit).toIntOrNull() }
        // The number is the leading digits, so "8" gives 8 and "7" gives 7. A value like "AArch64"
        // has none and is dropped.
        if (archs.any { it >= 8 }) return true

        // Otherwise look for the flag itself
        return features.any { f ->
            f.split(' ', '\t').any { token ->
                token.equals("neon", ignoreCase = true) || token.equals("asimd", ignoreCase = true)
            }
        }
    }
}
