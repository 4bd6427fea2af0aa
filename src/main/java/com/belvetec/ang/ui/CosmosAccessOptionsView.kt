/*
 * Builds a scrolling column with a title, an optional message and a list of option buttons. The
 * options are chosen from the presentation's deviceIssue and expired flags. Each button passes its
 * key to onAction when tapped. The first option is drawn in the filled accent style.
 */
package com.belvetec.ang.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The ways out of an access problem, shown in a bottom sheet (a dialog on TV). Each option hands
 * its action to [onAction]; "close" only dismisses.
 */
@SuppressLint("ViewConstructor")
class CosmosAccessOptionsView(
    context: Context,
    access: CosmosAccessPresentation,
    private val onAction: (String) -> Unit,
) : ScrollView(context) {
    private val palette = CosmosTheme.palette(context)

    init {
        setBackgroundColor(palette.background)
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(24))
        }
        // A blank title is replaced with a generic heading, so the sheet always has one.
        column.addView(label(access.title.ifBlank { "Доступ к подключению" }, 21, palette.ink, true))
        if (access.message.isNotBlank()) column.addView(label(access.message, 15, palette.muted), gap(10))
        // The order of entries decides which option is primary. With deviceIssue set,
        // "device_limit" comes first. With only expired set, "renew" comes first. With neither,
        // "cabinet" comes first. "cabinet" and "close" are always added, so the list is never
        // empty.
        val options = buildList {
            if (access.deviceIssue) {
                add("device_limit" to "Увеличить лимит устройств")
                add("devices_reset" to "Сбросить все устройства и сменить ссылку")
                add("devices" to "Посмотреть устройства")
            }
            if (access.expired) add("renew" to "Продлить подписку")
            add("cabinet" to "Открыть личный кабинет")
            add("close" to "Закрыть")
        }
        // The first button gets an 18 dp gap from the text above it, and each later button gets 10
        // dp.
        options.forEachIndexed { index, (key, text) -> column.addView(button(text, key, primary = index == 0), gap(if (index == 0) 18 else 10)) }
        addView(column)
        // decorate only walks the children already attached, so it must run after every button has
        // been added.
        CosmosFocus.decorate(column)
    }

    private fun label(text: String, size: Int, color: Int, bold: Boolean = false) = TextView(context).apply {
        this.text = text
        textSize = size.toFloat()
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun button(text: String, key: String, primary: Boolean) = Button(context).apply {
        this.text = text
        // Each button gets a tag built from its key, for example "access-renew".
        tag = "access-$key"
        isAllCaps = false
        textSize = 16f
        minHeight = dp(52)
        setTextColor(if (primary) palette.onAccent else palette.accent)
        background = GradientDrawable().apply {
            setColor(if (primary) palette.accent else palette.panel)
            cornerRadius = dp(16).toFloat()
            setStroke(dp(1), palette.border)
        }
        setOnClickListener { onAction(key) }
    }

    private fun gap(top: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }

    /**
     * The result truncates toward zero: 22 dp at density 2.625 is 57.75 and becomes 57 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
