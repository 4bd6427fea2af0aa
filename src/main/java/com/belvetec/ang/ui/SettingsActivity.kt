package com.belvetec.ang.ui

import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.enums.VpnInterfaceAddressConfig
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosConnectionSettings

/** Network settings the VPN is built with: MTU, the local SOCKS port and the interface addresses. */
class SettingsActivity : AppCompatActivity() {
    private val palette get() = CosmosTheme.palette(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        CosmosTheme.apply(this)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        CosmosTheme.applySystemBars(this)
        render("")
    }

    private fun render(notice: String) {
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(24))
            setBackgroundColor(palette.background)
        }
        column.addView(button("‹  Назад") { finish() })
        column.addView(label("Настройки сети", 25, true), gap())
        column.addView(label("MTU туннеля (${CosmosConnectionSettings.MIN_TUN_MTU}–${CosmosConnectionSettings.MAX_TUN_MTU})", 15, true), gap())
        val mtu = field(CoreServiceManager.mtu().toString(), "settings-mtu")
        column.addView(mtu, gap(6))
        column.addView(label("Локальный порт SOCKS", 15, true), gap())
        val port = field(CoreServiceManager.socksPort().toString(), "settings-socks-port")
        column.addView(port, gap(6))
        column.addView(label("Адреса интерфейса VPN", 15, true), gap())
        val addresses = RadioGroup(this)
        VpnInterfaceAddressConfig.entries.forEach { option ->
            addresses.addView(RadioButton(this).apply {
                id = 100 + option.ordinal
                text = "${option.ipv4Client} · ${option.ipv6Client}"
                setTextColor(palette.ink)
            })
        }
        addresses.check(100 + CoreServiceManager.interfaceAddresses().ordinal)
        column.addView(addresses, gap(6))
        if (notice.isNotBlank()) column.addView(label(notice, 15).apply { setTextColor(palette.warning) }, gap())
        column.addView(button("Сохранить") {
            MmkvManager.encodeSettings(CoreServiceManager.PREF_MTU, CosmosConnectionSettings.mtu(mtu.text.toString()).toString())
            MmkvManager.encodeSettings(CoreServiceManager.PREF_SOCKS_PORT, CosmosConnectionSettings.socksPort(port.text.toString(), true).toString())
            MmkvManager.encodeSettings(CoreServiceManager.PREF_INTERFACE_ADDRESS, (addresses.checkedRadioButtonId - 100).toString())
            render("Сохранено. Изменения применятся при следующем подключении.")
        }, gap())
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

    private fun field(value: String, name: String) = EditText(this).apply {
        setText(value)
        tag = name
        inputType = InputType.TYPE_CLASS_NUMBER
        setTextColor(palette.ink)
        isSingleLine = true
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
