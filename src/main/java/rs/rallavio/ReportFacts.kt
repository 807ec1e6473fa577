/*
 * Builds a compact json string of app and device facts for a report. Each fact is read inside its
 * own runCatching, so a reader that throws gives null for that field only. obj then drops every
 * null pair. A nested object is passed through obj wrapped in Raw so it is inserted unquoted. Any
 * other value that isn't a number or boolean goes through quote.
 */
package rs.rallavio

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display

/** Device facts for a report, as a json object. Each reader can fail on its own, and a
 * missing fact is just left out rather than set to zero. */
internal object ReportFacts {
    fun json(context: Context, game: String?): String {
        val app = context.applicationContext
        val packageInfo = runCatching { app.packageManager.getPackageInfo(app.packageName, 0) }.getOrNull()
        val screen = runCatching { app.resources.displayMetrics }.getOrNull()
        val display = runCatching {
            // getDisplay can return null, in which case refresh_hz and hdr come out null through
            // the safe calls below and are left out.
            app.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
        }.getOrNull()
        val memory = runCatching {
            ActivityManager.MemoryInfo().also {
                app.getSystemService(ActivityManager::class.java).getMemoryInfo(it)
            }
        }.getOrNull()
        val hardware = runCatching {
            Build.HARDWARE
        }.getOrNull()
        // Prefer the SoC maker and model where the platform reports them, else the hardware name.
        val soc = runCatching {
            // The SOC fields are only read on API 31 and up. If both parts are blank or
            // Build.UNKNOWN, the joined text is empty, takeIf yields null, and the hardware name
            // is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                listOf(Build.SOC_MANUFACTURER, Build.SOC_MODEL)
                    .filter { part -> part.isNotBlank() && part != Build.UNKNOWN }
                    .joinToString(" ")
                    .takeIf { it.isNotEmpty() }
            } else {
                null
            }
        }.getOrNull() ?: hardware
        // memory_total_mb shifts bytes right by 20, so 4294967296 bytes gives 4096. The display
        // entry is always present, because Raw is never null, even when all its fields are dropped
        // and it becomes {}.
        return obj(
            "game" to game,
            "app_version" to packageInfo?.versionName,
            "commit" to runCatching { BuildConfig.COMMIT }.getOrNull()?.takeIf { it.isNotEmpty() },
            "device" to runCatching { "${Build.MANUFACTURER} ${Build.MODEL}".trim() }.getOrNull()
                ?.takeIf { it.isNotEmpty() },
            "soc" to soc,
            "api_level" to runCatching { Build.VERSION.SDK_INT }.getOrNull(),
            "os_version" to runCatching { Build.VERSION.RELEASE }.getOrNull(),
            "memory_total_mb" to memory?.let { it.totalMem shr 20 },
            "tablet" to runCatching {
                app.resources.configuration.smallestScreenWidthDp >= DeviceFacts.TABLET_DP
            }.getOrNull(),
            "display" to Raw(obj(
                "width" to screen?.widthPixels,
                "height" to screen?.heightPixels,
                "density" to screen?.density,
                "refresh_hz" to runCatching { display?.refreshRate }.getOrNull(),
                "hdr" to runCatching { display?.isHdr }.getOrNull(),
            )),
        )
    }

    /** Null fields are left out entirely. */
    internal fun obj(vararg fields: Pair<String, Any?>): String =
        fields.filter { it.second != null }.joinToString(",", "{", "}") { (name, value) ->
            "${quote(name)}:${when (value) { is Raw -> value.text; is Number, is Boolean -> value; else -> quote(value.toString()) }}"
        }

    /**
     * Marks text that is already json, so obj appends it as is.
     */
    private class Raw(val text: String)

    internal fun quote(text: String): String = buildString {
        append('"')
        for (character in text) when (character) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            in '\u0000'..'\u001F' -> append("\\u%04x".format(character.code))
            else -> append(character)
        }
        append('"')
    }
}
