package rs.rallavio

import android.util.DisplayMetrics

/**
 * The device line on a support report. Pure arithmetic over the screen size and density,
 * so it is testable without a device.
 *
 * `tablet`/`phone` is a guess. The shorter edge is used so rotation does not flip the answer.
 */
object DeviceFacts {
    fun kind(widthPx: Int, heightPx: Int, densityDpi: Int): String {
        // A zero or negative density falls back to 160 dpi, so pixels count as dp.
        val density = if (densityDpi > 0) densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT else 1f
        // For example, 1080x2400 at 420 dpi gives 1080 / 2.625 ≈ 411 dp, so the answer is phone.
        val shorterDp = minOf(widthPx, heightPx) / density
        return if (shorterDp >= TABLET_DP) "tablet" else "phone"
    }

    /** The kind followed by the width and height in pixels. */
    fun line(widthPx: Int, heightPx: Int, densityDpi: Int): String =
        "${kind(widthPx, heightPx, densityDpi)} $widthPx $heightPx"

    const val TABLET_DP = 600f
}
