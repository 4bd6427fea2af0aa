/*
 * Builds a Cosmos update screen entirely in code and fills it from a CosmosUpdateReport on each
 * render call. The constructor lays out a scrollable column: a back button, a title, the
 * installed-version line, a bordered panel holding status, last-check and release-notes texts,
 * then download and check buttons and two fixed installation hints. The three constructor lambdas
 * run only when their buttons are clicked. The view keeps no report state, so every render call
 * rewrites all text, visibility and enabled flags.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import java.text.DateFormat
import java.util.Date

class CosmosUpdateView(
    context: Context,
    back: () -> Unit,
    check: () -> Unit,
    download: () -> Unit,
) : LinearLayout(context) {
    private val colors = CosmosTheme.palette(context)
    private val current = text("", 15)
    /**
     * The polite live region makes accessibility services announce each new status once the
     * current speech finishes.
     */
    private val status = text("", 21, true).apply { tag = "update-status"; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
    private val last = text("", 13)
    private val notes = text("", 16).apply { tag = "update-notes"; setLineSpacing(dp(5).toFloat(), 1f) }
    private val install = button("Скачать новую версию  ↗", download).apply { tag = "update-download" }
    private val retry = button("Проверить обновления", check).apply { tag = "update-check" }

    init {
        orientation = VERTICAL
        setBackgroundColor(colors.background)
        val scroll = ScrollView(context).apply { isFillViewport = true }
        val content = LinearLayout(context).apply { orientation = VERTICAL; setPadding(dp(20), dp(18), dp(20), dp(24)) }.also { scroll.addView(CosmosToolContent(context, it)) }
        // A zero height with weight 1 lets the scroll area take all vertical space left in this
        // layout.
        addView(scroll, LayoutParams(MATCH_PARENT, 0, 1f))
        content.addView(button("‹  Назад", back), gap(0))
        content.addView(text("Обновления Cosmos", 28, true), gap(24))
        content.addView(current, gap(8))

        content.addView(LinearLayout(context).apply {
            orientation = VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(18))
            background = shape(colors.panel); addView(status); addView(last, gap(10)); addView(notes, gap(20))
        }, gap(24))
        content.addView(install, gap(24)); content.addView(retry, gap(10))
        content.addView(text("APK откроется в браузере. После скачивания откройте файл и подтвердите установку Android. Устанавливайте поверх текущей версии — удалять Cosmos не нужно.", 15), gap(20))
        content.addView(text("На телевизоре без браузера скачайте APK на другом устройстве и перенесите его на телевизор.", 13), gap(12))
    }

    fun render(report: CosmosUpdateReport) {
        current.text = "Установлена версия ${report.installedVersion}"
        val release = report.release
        // Branches are checked in order, so busy hides every other state. The available branch
        // uses release!!, so a report with available set must carry a release.
        status.text = when {
            report.busy -> "Проверяем обновления…"
            report.available -> "Доступна версия ${release!!.versionName}"
            report.error -> "Не удалось проверить обновления"
            // Reached only when the report is not busy, not available and not in error. For
            // example, with installedCode 10 and a release whose versionCode is 12, this message
            // is shown.
            release != null && release.versionCode > report.installedCode ->
                "Для новой версии нужен более новый Android"
            report.checked -> "Установлена актуальная версия"
            else -> "Проверьте наличие новой версии"
        }
        last.text = when {
            // When a check fails after an earlier success, the saved check time is shown instead
            // of the generic hint.
            report.error && report.checked ->
                "Показаны сохранённые сведения. Последняя успешная проверка: ${date(report.checkedAt)}."
            report.error -> "Проверьте интернет и попробуйте ещё раз."
            report.checked -> "Последняя успешная проверка: ${date(report.checkedAt)}"
            else -> "Проверка не прерывает подключение."
        }
        // With versionName 2.1 and notes a and b, this gives a heading line, a blank line, then
        // two bullet lines separated by a blank line. With no release the text is empty.
        notes.text = release?.let { "Что нового в ${it.versionName}\n\n" +
            it.notes.joinToString("\n\n") { note -> "• $note" } }.orEmpty()
        notes.isGone = release == null
        install.isVisible = report.available
        install.isEnabled = report.available
        // Disabling the check button and dimming it to half opacity during a check blocks repeated
        // checks.
        retry.isEnabled = !report.busy
        retry.alpha = if (report.busy) .5f else 1f
        retry.text = when {
            report.busy -> "Проверяем…"
            report.error -> "Попробовать ещё раз"
            else -> "Проверить обновления"
        }
        // The content description follows the visible label, so screen readers announce the
        // current button state.
        retry.contentDescription = retry.text
    }

    /**
     * Formats the check time as a short date and time in the default locale.
     */
    private fun date(millis: Long) = DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.SHORT,
    ).format(Date(millis))

    private fun text(value: String, size: Int, bold: Boolean = false) =
        TextView(context).apply {
            text = value; textSize = size.toFloat()
            // Bold text uses the ink colour and plain text the muted colour.
            setTextColor(if (bold) colors.ink else colors.muted)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun button(value: String, click: () -> Unit) =
        text(value, 16, true).apply {
            // The 52 dp minimum height keeps buttons large enough to tap or focus.
            minHeight = dp(52); gravity = Gravity.CENTER
            setPadding(dp(12), dp(12), dp(12), dp(12))
            setTextColor(colors.accent); background = shape(colors.selected)
            isClickable = true; isFocusable = true
            setOnClickListener { click() }
            CosmosFocus.decorateControl(this)
        }

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(20).toFloat(); setStroke(dp(1), this@CosmosUpdateView.colors.border)
    }

    private fun gap(top: Int) = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }
    /**
     * Converts dp to pixels and truncates. At density 2.75, 18 dp becomes 49.5 and then 49 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
