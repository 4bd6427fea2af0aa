package com.belvetec.ang.ui

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.enums.VpnInterfaceAddressConfig
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosConnectionSettings

/** Network settings the VPN is built with: MTU, the local SOCKS port and the interface addresses. */
class SettingsActivity : CosmosToolActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render("")
    }

    private fun render(notice: String) {
        val column = page()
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
        show(column)
    }

    private fun field(value: String, name: String) = EditText(this).apply {
        setText(value)
        tag = name
        inputType = InputType.TYPE_CLASS_NUMBER
        setTextColor(palette.ink)
        isSingleLine = true
    }
}
