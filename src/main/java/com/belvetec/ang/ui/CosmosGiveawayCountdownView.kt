/*
 * Shows a days, hours, minutes and seconds countdown to a giveaway end as a grid of cells: four
 * across when wide, two by two when narrow. The constructor fixes the deadline once. build
 * recreates the cells when the column count changes, and update refills their digits and the
 * accessibility summary. A once-a-second main-thread runnable drives update, and attach, detach
 * and visibility callbacks restart or cancel it so it runs only while the view can be seen.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant
import java.util.Locale

class CosmosGiveawayCountdownView(
    context: Context,
    endsAt: Instant
) : LinearLayout(context) {

    private val palette = CosmosTheme.palette(context)

    /**
     * The end time is converted once to the elapsedRealtime clock, so later wall-clock changes do
     * not move it; an end already in the past clamps to now.
     */
    private val deadline = SystemClock.elapsedRealtime() +
        (endsAt.toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(0L)
    private var columns = 0
    private var attached = false
    /**
     * Stays false until init runs, because property initializers run after the LinearLayout
     * constructor and restart must not touch handler or tick before they exist.
     */
    private var ready = false
    private val handler = Handler(Looper.getMainLooper())
    private val numbers = mutableListOf<TextView>()

    /**
     * Reschedules itself only while running() holds, so it stops by itself after the deadline or
     * once hidden.
     */
    private val tick = object : Runnable {
        override fun run() {
            update()
            if (running()) handler.postDelayed(this, 1_000L)
        }
    }

    init {
        orientation = VERTICAL
        tag = "giveaway-countdown"
        ready = true
        build(4)
        update()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val widthDp = width / resources.displayMetrics.density /
            resources.configuration.fontScale
        // Font scale is folded in so large text gets two columns: 600 px at density 2 and font
        // scale 1.3 is about 231, giving a 2x2 grid.
        build(if (widthDp >= 260f) 4 else 2)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun build(count: Int) {
        // Returning early keeps repeated measure passes from rebuilding the same grid.
        if (columns == count) return
        columns = count
        removeAllViews()
        numbers.clear()

        // chunked(count) yields one row of four or two rows of two, and numbers fills in label
        // order, so update's index matches days, hours, minutes, seconds.
        listOf("дней", "часов", "минут", "секунд").chunked(count).forEachIndexed { row, labels ->
            val rowLayout = LinearLayout(context).apply { orientation = HORIZONTAL }
            labels.forEachIndexed { column, label ->
                val cell = LinearLayout(context).apply {
                    orientation = VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(dp(5), dp(12), dp(5), dp(11))
                    background = GradientDrawable().apply {
                        setColor(palette.background)
                        cornerRadius = dp(14).toFloat()
                    }
                }
                val number = TextView(context).apply {
                    textSize = 23f
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    setTextColor(palette.ink)
                    gravity = Gravity.CENTER
                    tag = "giveaway-time-${row * count + column}"
                    // Per-second changes are not announced; the container's contentDescription
                    // carries the summary instead.
                    accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_NONE
                }.also(numbers::add)
                cell.addView(number, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                cell.addView(
                    TextView(context).apply {
                        text = label
                        textSize = 11f
                        gravity = Gravity.CENTER
                        setTextColor(palette.muted)
                    },
                    LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(3) }
                )
                rowLayout.addView(
                    cell,
                    LayoutParams(0, WRAP_CONTENT, 1f).apply {
                        if (column > 0) leftMargin = dp(6)
                    }
                )
            }
            addView(
                rowLayout,
                LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { if (row > 0) topMargin = dp(6) }
            )
        }
        update()
    }

    private fun update() {
        // Milliseconds are rounded up to whole seconds, so zero shows only at the deadline: 90,500
        // ms becomes 91 s, shown as 00 00 01 31.
        val remaining = (((deadline - SystemClock.elapsedRealtime())
            .coerceAtLeast(0L) + 999L) / 1_000L)
        val values = longArrayOf(
            remaining / 86_400L,
            remaining / 3_600L % 24L,
            remaining / 60L % 60L,
            remaining % 60L
        )
        values.forEachIndexed { index, value ->
            val text = String.format(Locale.ROOT, "%02d", value)
            // Text is set only when it differs, skipping redundant setText calls; getOrNull skips
            // indexes without a view.
            numbers.getOrNull(index)?.takeIf { it.text.toString() != text }?.text = text
        }
        contentDescription = if (remaining == 0L) {
            "Приём участников завершён. Подводим итоги"
        } else {
            "До окончания: ${CosmosGiveawayPromoView.formatRemaining(remaining)}"
        }
    }

    private fun running(): Boolean =
        attached && isShown && windowVisibility == VISIBLE &&
            deadline > SystemClock.elapsedRealtime()

    private fun restart() {
        if (!ready) return
        // Any pending tick is removed first so repeated visibility callbacks do not stack extra
        // loops.
        handler.removeCallbacks(tick)
        update()
        if (running()) handler.postDelayed(tick, 1_000L)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        restart()
    }

    override fun onDetachedFromWindow() {
        attached = false
        // Detaching cancels the loop so the main-thread handler stops calling into a view outside
        // a window.
        handler.removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        restart()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        restart()
    }

    /**
     * Converts dp to pixels, truncating the fraction.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
