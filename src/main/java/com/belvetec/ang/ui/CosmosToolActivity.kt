package com.belvetec.ang.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Base of the simple screens built as one scrolling column, in the style of CosmosInformationActivity. */
abstract class CosmosToolActivity : AppCompatActivity() {
    protected val palette get() = CosmosTheme.palette(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the views created afterwards pick it up.
        CosmosTheme.apply(this)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        CosmosTheme.applySystemBars(this)
    }

    /** A new page: a column with the back button on top. */
    protected fun page() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(16), dp(20), dp(24))
        setBackgroundColor(palette.background)
        addView(button("‹  Назад") { finish() })
    }

    /** Shows [column] as the screen, scrolling, clear of the system bars. */
    protected fun show(column: LinearLayout) {
        val scroll = ScrollView(this).apply {
            addView(CosmosToolContent(context, column))
            isFillViewport = true
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        setContentView(scroll)
        CosmosFocus.decorate(column)
    }

    protected fun label(text: String, size: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        textSize = size.toFloat()
        setTextColor(if (bold) palette.ink else palette.muted)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    protected fun button(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        minHeight = dp(52)
        setOnClickListener { action() }
    }

    protected fun gap(top: Int = 14) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }

    protected fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
