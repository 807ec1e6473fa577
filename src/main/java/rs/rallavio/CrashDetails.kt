package rs.rallavio

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Process
import android.view.Display
import androidx.core.content.pm.PackageInfoCompat
import androidx.webkit.WebViewCompat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Device details for a crash report, all read synchronously without any permission prompt.
 */
object CrashDetails {
    /**
     * Uses the ABI list for the process's own bitness, so a 32-bit process on a 64-bit device
     * reports the ABI it runs. An empty list gives null, which drops the line.
     */
    private fun abi(): String? =
        (if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS else Build.SUPPORTED_32_BIT_ABIS)
            .firstOrNull()

    // `SOC_*` arrived with Android 12; before that the closest things are `HARDWARE` and `BOARD`.
    private fun soc(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}"
        } else {
            "${Build.HARDWARE} · ${Build.BOARD}"
        }

    private fun ram(context: Context): String {
        val am = context.getSystemService(ActivityManager::class.java)
        // getMemoryInfo fills the given object in place. For example, totalMem of 6,442,450,944
        // bytes divided by 2^30 shows as "6.0 GB", and Locale.ROOT keeps the dot as the decimal
        // separator.
        val info = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
        // Total memory, not free.
        val total = "%.1f GB".format(Locale.ROOT, info.totalMem / (1 shl 30).toDouble())
        val low = if (am.isLowRamDevice) " (${context.getString(R.string.low_ram)})" else ""
        return "$total$low"
    }

    /** Resolution, density and refresh rate of the default display, or null if there is none. */
    private fun screen(context: Context): String? {
        val display = context.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
            ?: return null
        // The mode gives the display's physical pixels, not the app window size.
        val mode = display.mode
        val dpi = context.resources.displayMetrics.densityDpi
        return "${mode.physicalWidth}x${mode.physicalHeight} · $dpi dpi · ${display.refreshRate.roundToInt()} Hz"
    }

    /** The WebView version, or null if it can't be read. */
    private fun webView(context: Context): String? = runCatching {
        // Both a failure and a missing package give null, so the line is left out.
        WebViewCompat.getCurrentWebViewPackage(context)?.versionName
    }.getOrNull()

    /**
     * EngineCache also stamps its caches with this text, so any change here clears the engine
     * caches on the next start.
     */
    fun version(context: Context): String {
        // If the lookup fails, the name and code are empty and the report still goes out.
        val pi = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        val name = pi?.versionName.orEmpty()
        // For example, name "1.2" with code 42 gives "1.2 (42)", followed by the commit part.
        val code = pi?.let { " (${PackageInfoCompat.getLongVersionCode(it)})" }.orEmpty()
        val commit = BuildConfig.COMMIT.takeIf(String::isNotEmpty)?.let { " · $it" }.orEmpty()
        return "$name$code$commit"
    }

    /** Labelled details for a crash report; a detail whose value is unknown is left out. */
    fun lines(context: Context): List<Pair<String, String>> = listOf(
        R.string.detail_abi to abi(),
        R.string.detail_device to
            "${Build.MANUFACTURER.replaceFirstChar { it.titlecase(Locale.ROOT) }} ${Build.MODEL}",
        R.string.detail_android to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        R.string.detail_soc to soc(),
        R.string.detail_gpu to CrashReport.gpu(context),
        R.string.detail_ram to ram(context),
        R.string.detail_screen to screen(context),
        R.string.detail_webview to webView(context),
        // All the toggles that decide which code runs, packed into one code.
        R.string.detail_settings to PlayerPreferences.settingsCode(context),
    ).mapNotNull { (id, value) -> value?.let { context.getString(id) to it } }
}
