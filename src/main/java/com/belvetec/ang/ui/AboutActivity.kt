package com.belvetec.ang.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.belvetec.ang.util.CosmosAppUpdate

/** The components Cosmos is built from, with their versions and licences. */
class AboutActivity : AppCompatActivity() {
    private val palette get() = CosmosTheme.palette(this)

    private class Component(val name: String, val version: String, val licence: String, val url: String)

    private val components by lazy {
        listOf(
            Component("Cosmos", CosmosAppUpdate.installed(this).second, "GNU GPL v3", "https://www.gnu.org/licenses/gpl-3.0.html"),
            Component("v2rayNG", "1.10.0", "GNU GPL v3", "https://github.com/2dust/v2rayNG"),
            Component("Xray-core", "", "Mozilla Public License 2.0", "https://github.com/XTLS/Xray-core"),
            Component("hev-socks5-tunnel", "", "MIT License", "https://github.com/heiher/hev-socks5-tunnel"),
            Component("AndroidX, Material Components", "", "Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
            Component("OkHttp", "5.3.2", "Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
            Component("Gson", "2.13.2", "Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
            Component("kotlinx.coroutines", "1.10.2", "Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
            Component("ZXing", "3.5.4", "Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        CosmosTheme.apply(this)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        CosmosTheme.applySystemBars(this)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(24))
            setBackgroundColor(palette.background)
        }
        column.addView(button("‹  Назад") { finish() })
        column.addView(label("Сведения о компонентах", 25, true), gap())
        components.forEach { component ->
            column.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(18), dp(16), dp(18), dp(16))
                background = GradientDrawable().apply { setColor(palette.panel); cornerRadius = dp(20).toFloat() }
                addView(label(listOf(component.name, component.version).filter(String::isNotBlank).joinToString(" "), 17, true))
                addView(label(component.licence, 14))
                isClickable = true
                setOnClickListener { CosmosBrowser.open(this@AboutActivity, component.url) }
            }, gap())
        }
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

    private fun label(text: String, size: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        textSize = size.toFloat()
        setTextColor(if (bold) palette.ink else palette.muted)
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
    }

    private fun button(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        minHeight = dp(52)
        setOnClickListener { action() }
    }

    private fun gap(top: Int = 14) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
