/*
 * Builds a page of tappable cards, one per component in a fixed list. Each card shows the
 * component's name and version, followed by its licence. Tapping a card opens the component's url
 * through CosmosBrowser. The Cosmos entry takes its version from the second value returned by
 * CosmosAppUpdate.installed.
 */
package com.belvetec.ang.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.LinearLayout
import com.belvetec.ang.util.CosmosAppUpdate

/** The components Cosmos is built from, with their versions and licences. */
class AboutActivity : CosmosToolActivity() {

    private class Component(val name: String, val version: String, val licence: String, val url: String)

    /**
     * Lazy, so that this is used as a Context only when onCreate first reads the list, not while
     * the activity object is still being constructed.
     */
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
        super.onCreate(savedInstanceState)
        val column = page()
        column.addView(label("Сведения о компонентах", 25, true), gap())
        components.forEach { component ->
            column.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(18), dp(16), dp(18), dp(16))
                background = GradientDrawable().apply { setColor(palette.panel); cornerRadius = dp(20).toFloat() }
                // Blank versions are filtered out before joining. For example, "Xray-core" shows
                // alone with no trailing space, while OkHttp shows as "OkHttp 5.3.2".
                addView(label(listOf(component.name, component.version).filter(String::isNotBlank).joinToString(" "), 17, true))
                addView(label(component.licence, 14))
                // The card itself takes the click, so a tap anywhere on the panel opens the link.
                isClickable = true
                setOnClickListener { CosmosBrowser.open(this@AboutActivity, component.url) }
            }, gap())
        }
        show(column)
    }
}
