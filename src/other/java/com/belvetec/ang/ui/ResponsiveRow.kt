/*
 * A horizontal row that stacks its children vertically when its font-scaled width is under a
 * breakpoint, and restores their original layout params when it widens again.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout

class ResponsiveRow(
    private val breakpoint: Int,
    private val homeView: CosmosHomeView,
    context: Context
) : LinearLayout(context) {
    /**
     * Copies of each child's params, taken on the first measure and used to restore horizontal
     * layout.
     */
    private var original: List<LayoutParams>? = null
    /**
     * Null before the first measure, so the first pass always applies one of the layouts.
     */
    private var stacked: Boolean? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (original == null) original = (0 until childCount).map {
            LayoutParams(getChildAt(it).layoutParams as LayoutParams)
        }
        val widthDp = (MeasureSpec.getSize(widthMeasureSpec) -
            paddingLeft - paddingRight) / resources.displayMetrics.density
        // For example, 720px at density 2 is 360dp, and with a fontScale of 1.2 it counts as
        // 300dp.
        val scaledDp = widthDp / resources.configuration.fontScale
        // Stack children vertically when the font-scaled width drops below the breakpoint.
        val nextStacked = scaledDp < breakpoint
        // Params are replaced only when the mode flips, not on every measure.
        if (stacked != nextStacked) {
            stacked = nextStacked
            orientation = if (nextStacked) VERTICAL else HORIZONTAL
            original!!.forEachIndexed { index, source ->
                getChildAt(index).layoutParams = if (nextStacked) {
                    // Stacked children fill the width, with a 6dp gap above every child except the
                    // first.
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                        topMargin = if (index == 0) 0 else homeView.dp(6)
                    }
                } else {
                    // Assigns a fresh copy, so later edits do not alter the snapshot.
                    LayoutParams(source)
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
