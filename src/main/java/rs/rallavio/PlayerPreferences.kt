package rs.rallavio

import android.content.Context
import android.content.SharedPreferences

/** Player behaviour toggles, kept in the "player" preferences. */
object PlayerPreferences {

    /**
     * One preferences file holds every setting and the gesture-notice flag.
     */
    private const val NAME = "player"

    /** A behaviour toggle: the letter it goes by in the settings code, its id, the label,
     * the preference key, and the default a fresh install uses. */
    class Setting(val letter: Char, val id: Int, val label: Int, val key: String, val default: Boolean)

    /** The [Setting.id] of a setting that has no numbered id. */
    const val PLAYER_APPLIES = -1

    /**
     * The letters set the order of the settings code. With the defaults below it reads D1E0L0M0P0.
     */
    private val SMOOTH_MOTION = Setting('M', 0, R.string.smooth_motion, "frame_interpolation", false)
    private val PARTIAL_REDRAW = Setting('D', 1, R.string.partial_redraw, "partial_redraw", true)
    private val AUTO_SCALE = Setting('L', 2, R.string.auto_scale, "auto_scale", false)
    private val SOFTER_EDGES = Setting('E', 3, R.string.softer_edges, "softer_edges", false)
    /**
     * This setting's id is PLAYER_APPLIES (-1), so ids can't serve as list indexes for every
     * setting.
     */
    private val ALLOW_PORTRAIT = Setting('P', PLAYER_APPLIES, R.string.allow_portrait, "allow_portrait", false)

    /** All settings. */
    val settings: List<Setting> = listOf(
        SMOOTH_MOTION,
        PARTIAL_REDRAW,
        AUTO_SCALE,
        SOFTER_EDGES,
        ALLOW_PORTRAIT
    )

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * A key never written yields the setting's default, so changing a default also changes users
     * who never toggled it.
     */
    fun isOn(context: Context, setting: Setting): Boolean =
        preferences(context).getBoolean(setting.key, setting.default)

    fun set(context: Context, setting: Setting, on: Boolean) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following isOn sees the new state.
        preferences(context).edit().putBoolean(setting.key, on).apply()
    }

    /** The settings code: every setting's letter with 1 or 0 for its state, sorted by letter. */
    fun settingsCode(context: Context): String =
        code(settings.map { it.letter to isOn(context, it) })

    /** The settings code built from plain letter/state pairs. */
    fun code(values: List<Pair<Char, Boolean>>): String =
        values.sortedBy { it.first }.joinToString("") { (letter, on) -> "$letter${if (on) 1 else 0}" }

    /** Smooth motion: Rallavio's frame interpolation. */
    fun frameInterpolation(context: Context) =
        isOn(context, SMOOTH_MOTION)

    fun setFrameInterpolation(context: Context, on: Boolean) =
        set(context, SMOOTH_MOTION, on)

    /** Partial redraws. */
    fun partialRedraw(context: Context): Boolean =
        isOn(context, PARTIAL_REDRAW)

    fun setPartialRedraw(context: Context, on: Boolean) =
        set(context, PARTIAL_REDRAW, on)

    /** Auto-scale. */
    fun autoScale(context: Context): Boolean =
        isOn(context, AUTO_SCALE)

    fun setAutoScale(context: Context, on: Boolean) =
        set(context, AUTO_SCALE, on)

    /** Softer edges. */
    fun softerEdges(context: Context): Boolean =
        isOn(context, SOFTER_EDGES)

    fun setSofterEdges(context: Context, on: Boolean) =
        set(context, SOFTER_EDGES, on)

    /** Portrait orientation. */
    fun allowPortrait(context: Context): Boolean =
        isOn(context, ALLOW_PORTRAIT)

    fun setAllowPortrait(context: Context, on: Boolean) =
        set(context, ALLOW_PORTRAIT, on)

    /** Whether the one-time gesture notice has been shown. */
    fun gestureNoticeShown(context: Context): Boolean =
        preferences(context).getBoolean(GESTURE_NOTICE_SHOWN, false)

    /**
     * This only ever stores true; nothing here clears the flag.
     */
    fun setGestureNoticeShown(context: Context) =
        preferences(context).edit().putBoolean(GESTURE_NOTICE_SHOWN, true).apply()

    /**
     * Shares the file with the Setting keys, so no Setting may use this key.
     */
    private const val GESTURE_NOTICE_SHOWN = "gesture_notice_shown"
}
