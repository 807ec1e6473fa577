/*
 * Shows a full-screen loading overlay while the core compiles shaders, driven by a polling loop on
 * the main thread. start posts a tick that, every POLL_MS, decodes the value from poll into a
 * WarmUpReading, hands it to the gate and reposts itself until the gate reports finished. When the
 * gate's update returns true, the overlay is shown (it is built on first use) and its bar, percent
 * and status line are refreshed. When update returns false after the overlay was shown, it is
 * hidden and the times are logged; stop ends the loop and hides it at any point.
 */
package rs.rallavio

import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * The loading screen. While the core is compiling shaders, this polls its progress on the main
 * thread and shows or hides an overlay with a bar and a status line. See [WarmUpReading].
 */
class WarmUpScreen(private val activity: PlayerActivity, private val poll: () -> Long) {

    /**
     * Bound to the main looper, so every tick and every view change runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val gate = WarmUpGate()

    private var view: View? = null
    private var bar: ProgressBar? = null
    private var percent: TextView? = null
    private var status: TextView? = null
    /**
     * Time of the latest show in elapsedRealtime milliseconds, used only to log how long the
     * overlay stayed up.
     */
    private var shownAt = 0L
    /**
     * Set by stop, so a tick that still runs afterwards returns without updating or reposting.
     */
    private var stopped = false

    /** Begin polling. */
    fun start() {
        stopped = false
        handler.post(tick)
    }

    /** Stop polling and take the screen down, wherever loading had reached. */
    fun stop() {
        stopped = true
        handler.removeCallbacks(tick)
        hide()
    }

    private val tick = object : Runnable {
        override fun run() {
            if (stopped) return
            update()
            // Reposts only while the gate is unfinished; once it finishes the loop ends by itself,
            // and only start begins it again.
            if (!gate.finished) handler.postDelayed(this, POLL_MS)
        }
    }

    private fun update() {
        val reading = WarmUpReading.decode(poll())
        val now = SystemClock.elapsedRealtime()
        // Read before update, because update can change shown; comparing the before and after
        // values catches the first show and the switch back to hidden.
        val wasShown = gate.shown
        if (gate.update(reading, now)) {
            if (!wasShown) show(now, reading)
            bar?.progress = reading.percent
            percent?.text = activity.getString(R.string.loading_percent, reading.percent)
            status?.text = when (reading.phase) {
                WarmUpReading.COMPILING -> activity.getString(R.string.loading_compiling, reading.done, reading.total)
                WarmUpReading.WAITING -> activity.getString(R.string.loading_waiting)
                else -> activity.getString(R.string.loading_preparing)
            }
        } else if (wasShown) {
            hide()
            Log.i(
                "rallavio",
                "Loading screen hidden after ${now - shownAt} ms shown, ${gate.elapsed(now)} ms after the warm-up began",
            )
        }
    }

    private fun show(now: Long, reading: WarmUpReading) {
        shownAt = now
        Log.i(
            "rallavio",
            "Loading screen shown ${gate.elapsed(now)} ms into the warm-up (${reading.done} of ${reading.total})",
        )
        // The overlay goes into the activity's content frame, built once and reused.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        // build also fills bar, percent and status, so the ?. writes in update do nothing until
        // the first show has built the view.
        val v = view ?: build().also { view = it }
        // Adding a view that already has a parent throws, so the overlay is added to the content
        // frame once and later shows only make it visible again.
        if (v.parent == null) root.addView(v)
        v.visibility = View.VISIBLE
        v.bringToFront()
    }

    private fun hide() {
        // GONE keeps the view attached and built, ready for the next show to reuse.
        view?.visibility = View.GONE
    }

    private fun build(): View {
        val density = activity.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()

        val title = text(20f, bold = true).apply { setText(R.string.loading_title) }
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            isIndeterminate = false
        }
        val label = text(28f, bold = true)
        val stage = text(16f)
        bar = progress
        percent = label
        status = stage

        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(title, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, dp(12)).apply { topMargin = dp(16) })
            addView(label, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
            addView(stage, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) })
        }

        return object : FrameLayout(activity) {
            // Keeps the column at most 420dp wide, with 24dp free on each side.
            override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
                super.onSizeChanged(w, h, oldw, oldh)
                // For example, at density 2 and a 1000px wide frame the column gets min(840, 904)
                // = 840px; in a 600px frame it gets min(840, 504) = 504px.
                column.layoutParams = FrameLayout.LayoutParams(minOf(dp(420), w - dp(48)), WRAP_CONTENT, Gravity.CENTER)
            }
        }.apply {
            setBackgroundColor(Color.argb(0xE6, 0x10, 0x10, 0x14))
            // Swallows touches, so nothing reaches the game underneath.
            isClickable = true
            isFocusable = false
            elevation = dp(8).toFloat()
            contentDescription = activity.getString(R.string.loading_title)
            addView(column, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
    }

    private fun text(sizeSp: Float, bold: Boolean = false): TextView = TextView(activity).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        gravity = Gravity.CENTER
        // typeface here is the TextView's current one, so only the style changes to bold.
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    companion object {
        /** Interval between polls of the core's progress. */
        const val POLL_MS = 150L
    }
}
