/*
 * A text view that recalculates its text size on every measure pass from the width the parent
 * offers.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.text.TextPaint
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

// Shrinks the text so the widest section label fits the available width.
class FitTextView(
    context: Context,
    private val homeView: CosmosHomeView
) : AppCompatTextView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This is the width left after padding and a 4dp allowance, floored at 1 so the ratio
        // below stays positive.
        val availableWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight - homeView.dp(4)).coerceAtLeast(1)
        val baseSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        val probe = TextPaint(paint).apply { textSize = baseSize }
        // Each of the three fixed labels is measured at the 12sp base size, and the widest is
        // kept.
        val requiredWidth = listOf("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435", "\u0421\u0435\u0440\u0432\u0435\u0440\u044b", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438")
            .maxOf { probe.measureText(it) }
        // The size only ever shrinks: 80px available for a 100px label gives 0.8 of the base size.
        val fittedSize = baseSize * minOf(1f, availableWidth / requiredWidth)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fittedSize)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
