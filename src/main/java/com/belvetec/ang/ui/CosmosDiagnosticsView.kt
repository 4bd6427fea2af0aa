/*
 * Builds a fixed layout once: a back button, a heading, four check cards and an action button.
 * These sit in a scroll view that fills the height. render then only rewrites each card's state
 * and message views and the action label, so it can be called on every report without rebuilding.
 * The keys in checks are the same strings render passes to show.
 */
package com.belvetec.ang.ui

import android.annotation.SuppressLint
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
import com.belvetec.ang.util.CosmosDiagnosticResult

/** The diagnostics screen: one card per check, and a button that runs or stops the checks. */
@SuppressLint("ViewConstructor")
class CosmosDiagnosticsView(
    context: Context,
    onClose: () -> Unit,
    onAction: () -> Unit,
) : LinearLayout(context) {
    private val colors = CosmosTheme.palette(context)
    /**
     * Property initializers run in declaration order, so colors must come before checks and
     * action, which both use it. toMap keeps insertion order, so the cards are added in the order
     * listed.
     */
    private val checks = listOf(
        "Интернет без VPN" to "internet",
        "Подписка" to "subscription",
        "Подключение через Cosmos" to "connection",
        "Лимит устройств" to "devices",
    ).map { (title, key) -> key to check(title, key) }.toMap()
    /**
     * The starting label stays until the first render replaces it.
     */
    private val action = button("Запустить проверку", onAction).apply { tag = "diagnostics-action" }

    init {
        orientation = VERTICAL
        setBackgroundColor(colors.background)
        val scroll = ScrollView(context).apply { isFillViewport = true }
        val content = LinearLayout(context).apply { orientation = VERTICAL; setPadding(dp(20), dp(18), dp(20), dp(24)) }
            .also { scroll.addView(CosmosToolContent(context, it)) }
        // Height 0 with weight 1 lets the scroll view take all the space this layout has.
        addView(scroll, LayoutParams(MATCH_PARENT, 0, 1f))
        content.addView(button("‹  Назад", onClose), gap(0))
        content.addView(text("Диагностика", 28, true), gap(24))
        content.addView(text("Проверяем сеть устройства, подписку, подключение и лимит устройств. Личные данные и ссылки не отправляются.", 15), gap(8))
        checks.values.forEach { content.addView(it.first, gap(16)) }
        content.addView(action, gap(24))
        CosmosFocus.decorate(content)
    }

    fun render(report: CosmosDiagnosticReport) {
        show("internet", report.internet)
        show("subscription", report.subscription)
        show("connection", report.connection)
        show("devices", report.devices)
        // Once a report arrives, the label depends only on running. A finished or never-run report
        // both show the re-run text.
        action.text = if (report.running) "Остановить проверку" else "Проверить ещё раз"
        // The description is copied from the label so accessibility services read the current
        // action.
        action.contentDescription = action.text
    }

    private fun show(key: String, result: CosmosDiagnosticResult) {
        // getValue throws for an unknown key; only the four keys above are passed in.
        val (_, state, message) = checks.getValue(key)
        // Any other state falls to the last branch. This includes "skipped", which
        // CosmosDiagnosticReport uses for checks it has not run.
        state.text = when (result.state) {
            "success" -> "✓ В порядке"
            "warning" -> "! Есть проблема"
            "checking" -> "… Проверяем"
            else -> "— Пропущено"
        }
        state.setTextColor(when (result.state) {
            "success" -> colors.success
            "warning" -> colors.warning
            else -> colors.muted
        })
        message.text = result.message
    }

    /** A card with the check's title, its state and its message. */
    private fun check(title: String, key: String): Triple<LinearLayout, TextView, TextView> {
        val state = text("", 15, true).apply { tag = "diagnostics-$key-state" }
        // A polite live region lets screen readers announce message changes as results come in.
        val message = text("", 15).apply { tag = "diagnostics-$key"; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        val card = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(16))
            background = shape(colors.panel)
            addView(text(title, 17, true))
            addView(state, gap(6))
            addView(message, gap(4))
        }
        return Triple(card, state, message)
    }

    private fun text(value: String, size: Int, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(if (bold) colors.ink else colors.muted)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun button(value: String, click: () -> Unit) = text(value, 16, true).apply {
        minHeight = dp(52)
        gravity = Gravity.CENTER
        setTextColor(colors.accent)
        background = shape(colors.selected)
        isClickable = true
        isFocusable = true
        setOnClickListener { click() }
    }

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(20).toFloat()
        // The qualifier is needed because inside apply, a bare colors would resolve to
        // GradientDrawable's own colors property.
        setStroke(dp(1), this@CosmosDiagnosticsView.colors.border)
    }

    private fun gap(top: Int) = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
