/*
 * Hosts one view in a frame filled with the theme background and placed at top center, and limits
 * that view's width on each measure.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

class CosmosToolContent(
    context: Context,
    private val content: View,
    fillHeight: Boolean = false
) : FrameLayout(context) {
    init {
        setBackgroundColor(CosmosTheme.palette(context).background)
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, if (fillHeight) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This is set before super.onMeasure so the same pass measures the child at the capped
        // width. At density 2, a frame 2000 px wide gives the child 1600 px, while a 1000 px frame
        // passes through unchanged.
        content.layoutParams.width = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight)
            .coerceAtLeast(0)
            .coerceAtMost((800f * resources.displayMetrics.density).toInt())
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
