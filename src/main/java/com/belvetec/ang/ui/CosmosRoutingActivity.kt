package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import com.belvetec.ang.util.CosmosRoutingPolicy

/** Sites and apps: Russian sites directly, and which apps use the VPN. */
class CosmosRoutingActivity : CosmosToolActivity() {
    private var ruDirect = false
    private var mode = CosmosRoutingPolicy.AppMode.ALL
    private val chosen = mutableSetOf<String>()
    private var notice = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ruDirect = CosmosRoutingPolicy.ruDirect()
        mode = CosmosRoutingPolicy.mode()
        chosen += CosmosRoutingPolicy.selected()
        render()
    }

    /** The apps a user can launch, by label, without this one. */
    private fun apps(): List<Pair<String, String>> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.packageName to it.loadLabel(packageManager).toString() }
            .filter { it.first != packageName }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
    }

    private fun render() {
        val column = page()
        column.addView(label("Сайты и приложения", 25, true), gap())
        column.addView(label(CosmosRoutingPolicy.summary(), 15), gap(6))
        column.addView(CheckBox(this).apply {
            text = "Российские сайты напрямую, без VPN (.ru, .su, .рф, Яндекс, VK)"
            setTextColor(palette.ink)
            isChecked = ruDirect
            setOnCheckedChangeListener { _, checked -> ruDirect = checked }
        }, gap())
        val modes = RadioGroup(this)
        CosmosRoutingPolicy.AppMode.entries.forEach { option ->
            modes.addView(RadioButton(this).apply {
                id = 100 + option.ordinal
                text = option.title
                setTextColor(palette.ink)
            })
        }
        modes.check(100 + mode.ordinal)
        modes.setOnCheckedChangeListener { _, id ->
            mode = CosmosRoutingPolicy.AppMode.entries[id - 100]
            render()
        }
        column.addView(modes, gap())
        if (mode != CosmosRoutingPolicy.AppMode.ALL) {
            column.addView(label(if (mode == CosmosRoutingPolicy.AppMode.BYPASS) "Эти приложения работают без VPN:" else "Только эти приложения работают через VPN:", 15, true), gap())
            apps().forEach { (pkg, title) ->
                column.addView(CheckBox(this).apply {
                    text = title
                    setTextColor(palette.ink)
                    isChecked = pkg in chosen
                    setOnCheckedChangeListener { _, checked -> if (checked) chosen += pkg else chosen -= pkg }
                }, gap(4))
            }
        }
        if (notice.isNotBlank()) column.addView(label(notice, 15).apply { setTextColor(palette.warning) }, gap())
        column.addView(button("Сохранить") { save() }, gap())
        show(column)
    }

    private fun save() {
        notice = try {
            CosmosRoutingPolicy.save(ruDirect, mode, if (mode == CosmosRoutingPolicy.AppMode.ALL) emptySet() else chosen.toSet())
            "Сохранено. Изменения применятся при следующем подключении."
        } catch (e: IllegalStateException) {
            e.message.orEmpty()
        } catch (e: IllegalArgumentException) {
            e.message.orEmpty()
        }
        render()
    }
}
