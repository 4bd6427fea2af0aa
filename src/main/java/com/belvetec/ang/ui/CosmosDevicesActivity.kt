/*
 * Shows the subscription's devices and drives the reset-all flow, with all state held in
 * CosmosDevicesState. The busy, data and message LiveData each trigger render, which rebuilds the
 * whole page. The main button's label and action depend on state.pending. A pending reset resumes
 * without asking again, and a pending reset that has a newUrl turns the button into loading
 * servers. The activity finishes on resume once state.current() is false.
 */
package com.belvetec.ang.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.util.CosmosDeviceRow

/**
 * The devices of the subscription ("subscription_id"), and the reset of all of them with a new
 * link. "initial_action" = "reset" asks for the reset at once.
 */
class CosmosDevicesActivity : CosmosToolActivity() {
    private val state: CosmosDevicesState by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // configure runs before the observers and load, so both work with this subscription; a
        // missing extra becomes an empty id.
        state.configure(intent.getStringExtra("subscription_id").orEmpty())
        state.busy.observe(this) { render() }
        state.data.observe(this) { render() }
        state.message.observe(this) { render() }
        state.load()
        // The check on savedInstanceState keeps the reset prompt from reappearing when the
        // activity is recreated, for example after a rotation.
        if (savedInstanceState == null && intent.getStringExtra("initial_action") == "reset") confirmReset()
    }

    override fun onResume() {
        super.onResume()
        if (!state.current()) finish()
    }

    private fun confirmReset() {
        // A reset already under way continues without asking again.
        if (state.pending != null) return state.reset()
        AlertDialog.Builder(this)
            .setTitle("Сбросить все устройства?")
            .setMessage("Все устройства будут отключены, а ссылка подписки заменена новой. Это устройство загрузит серверы по новой ссылке; на остальных войдите заново.")
            .setPositiveButton("Сбросить") { _, _ -> state.reset() }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun render() {
        val busy = state.busy.value == true
        val list = state.data.value
        val pending = state.pending
        val column = page()
        column.addView(label("Ваши устройства", 25, true), gap())
        // With no list yet, the summary shows a loading text while busy and a not-available text
        // otherwise.
        column.addView(label(list?.summary ?: if (busy) "Загружаем устройства…" else "Список устройств пока недоступен.", 16), gap())
        list?.devices?.forEach { column.addView(card(it), gap()) }
        if (list?.truncated == true) column.addView(label("Показаны не все устройства.", 14), gap())
        state.message.value?.takeIf { it.isNotBlank() }?.let { column.addView(label(it, 15).apply { setTextColor(palette.warning) }, gap()) }
        // A pending reset that has a newUrl is checked first, so it wins over the generic continue
        // label.
        val action = when {
            pending?.newUrl != null -> "Загрузить серверы"
            pending != null -> "Продолжить сброс"
            else -> "Сбросить все устройства и сменить ссылку"
        }
        column.addView(button(if (busy) "Подождите…" else action) { confirmReset() }.apply {
            // For example, with the list not loaded and nothing pending, the button stays disabled
            // even when idle.
            isEnabled = !busy && (pending != null || list?.canReset == true)
        }, gap())
        // The reason appears only when nothing is pending and a loaded list refuses the reset; a
        // null reason falls back to a generic text.
        if (pending == null && list != null && !list.canReset) {
            column.addView(label(list.resetReason ?: "Сброс сейчас недоступен.", 14), gap())
        }
        column.addView(button("Обновить список") { state.load() }.apply { isEnabled = !busy && pending == null }, gap())
        show(column)
    }

    private fun card(device: CosmosDeviceRow) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(16), dp(18), dp(16))
        background = GradientDrawable().apply {
            setColor(if (device.isCurrent) palette.selected else palette.panel)
            cornerRadius = dp(20).toFloat()
        }
        addView(label(device.name + if (device.isCurrent) " · это устройство" else "", 17, true))
        // Platform and OS version are joined with a space, then blank lines are dropped. For
        // example, "Android" with an empty OS version and no last-seen time gives just "Android"
        // and the app version.
        val details = listOf(listOf(device.platform, device.osVersion).filter(String::isNotBlank).joinToString(" "), device.appVersion,
            device.lastSeenAt.takeIf(String::isNotBlank)?.let { "Активность: $it" }.orEmpty())
        addView(label(details.filter(String::isNotBlank).joinToString("\n"), 14))
    }
}
