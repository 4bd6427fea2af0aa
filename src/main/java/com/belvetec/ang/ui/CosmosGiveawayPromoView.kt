/*
 * Builds a tappable card for the current giveaway with a countdown to its end, and hides the card
 * when no published, visible campaign is bound. bind filters the campaign, turns its wall-clock
 * end time into a deadline on the elapsed-realtime clock, and fills the labels. updateTimer
 * redraws the countdown from that deadline, and the tick runnable repeats it once a second on the
 * main looper. restartClock runs that loop only while the card is attached, shown in a visible
 * window and not yet past its deadline. The attach, detach and visibility callbacks re-check this,
 * so the loop stops whenever the card cannot be seen.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.belvetec.ang.util.CosmosGiveaway
import java.util.Locale

/**
 * Compact, self-updating promotional entry point for Cosmos home.
 */
internal class CosmosGiveawayPromoView(
    context: Context,
    private val open: () -> Unit
) : LinearLayout(context) {
    private val palette = CosmosTheme.palette(context)
    /**
     * Bound to the main looper so ticks run on the UI thread that owns the labels.
     */
    private val timerHandler = Handler(Looper.getMainLooper())
    private val eyebrow = label(11, palette.accent, bold = true).apply {
        letterSpacing = 0.08f
        tag = "giveaway-promo-label"
    }
    private val headline = label(20, palette.ink, bold = true).apply { tag = "giveaway-promo-title" }
    private val details = label(13, palette.muted).apply { tag = "giveaway-promo-count" }
    private val countdownCaption = label(12, palette.muted).apply {
        tag = "giveaway-promo-timer-caption"
        text = "До завершения"
    }
    private val countdown = label(24, palette.accent, bold = true).apply {
        tag = "giveaway-promo-timer"
        // Live-region announcements are off, so accessibility services do not read out the
        // per-second updates.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_NONE
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    private val cta = label(14, palette.onAccent, bold = true).apply {
        tag = "giveaway-promo-action"
        gravity = Gravity.CENTER
        minHeight = dp(48)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        background = GradientDrawable().apply {
            setColor(palette.accent)
            cornerRadius = dp(14).toFloat()
        }
        setOnClickListener { open() }
        CosmosFocus.decorateControl(this)
    }
    private var item: CosmosGiveaway? = null
    /**
     * Deadline on the SystemClock.elapsedRealtime clock, so wall-clock changes after bind do not
     * shift the countdown; it is 0 when no campaign is bound.
     */
    private var deadlineElapsed = 0L
    private var attached = false
    /**
     * Set only at the end of init; before that, restartClock and the visibility callbacks return
     * early while the child views are still being assembled.
     */
    private var clockReady = false
    /**
     * Redraws, then reposts itself after 1000 ms while canTick holds, so the loop ends by itself
     * once the deadline passes or the card is hidden.
     */
    private val tick = object : Runnable {
        override fun run() {
            updateTimer()
            if (canTick()) timerHandler.postDelayed(this, 1_000L)
        }
    }

    init {
        tag = "home-giveaways"
        orientation = VERTICAL
        setPadding(dp(18), dp(15), dp(18), dp(15))
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(palette.selected, palette.panel)).apply {
            cornerRadius = dp(22).toFloat()
            setStroke(dp(1), palette.border)
        }
        setOnClickListener { open() }
        CosmosFocus.decorateControl(this, 22)
        addView(eyebrow, space(0))
        addView(headline, space(5))
        addView(details, space(6))
        addView(countdownCaption, space(12))
        addView(countdown, space(3))
        addView(cta, space(12))
        clockReady = true
        // Runs after clockReady is set, so the initial bind leaves the card hidden with its idle
        // texts in place.
        bind(null, loading = false, error = false)
    }

    fun bind(campaign: CosmosGiveaway?, loading: Boolean, error: Boolean) {
        val eligible = campaign?.takeIf { it.visible && it.status == "published" }
        // The deadline is recomputed only when the id or end time changes, so rebinding the same
        // campaign keeps the countdown steady. Example: endsAt 90 s from now gives elapsedRealtime
        // + 90000; a past endsAt clamps to now.
        if (item?.id != eligible?.id || item?.endsAt != eligible?.endsAt) {
            deadlineElapsed = eligible?.let { giveaway ->
                SystemClock.elapsedRealtime() +
                    (giveaway.endsAt.toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(0L)
            } ?: 0L
        }
        item = eligible
        visibility = if (eligible == null) GONE else VISIBLE
        if (eligible == null) {
            eyebrow.text = "COSMOS · ПОДАРКИ ДЛЯ УЧАСТНИКОВ"
            headline.text = "Розыгрыши Cosmos"
            details.text = when {
                loading -> "Проверяем доступные розыгрыши…"
                error -> "Не удалось обновить. Откройте список, чтобы повторить."
                else -> "Участие, ваши билеты и результаты"
            }
            countdownCaption.visibility = GONE
            countdown.visibility = GONE
            cta.text = "Открыть розыгрыши  →"
        } else {
            // Largest prize duration in months, or 0 when the prize list is empty.
            val months = eligible.prizes.maxOfOrNull { it.months } ?: 0
            headline.text = "${eligible.winners} ${prizeWord(eligible.winners)} · до $months ${monthWord(months)}"
            // A null participant count is left out of the details line.
            val participants = eligible.participantCount?.let { "$it ${participantWord(it)}" }
            details.text = listOfNotNull(
                participants,
                if (error) "Данные пока не обновлены" else "Участие бесплатно"
            ).joinToString(" · ")
            countdown.visibility = VISIBLE
            updateTimer()
        }
        restartClock()
    }

    /**
     * Every condition must hold for another tick to be scheduled, so a hidden, detached or expired
     * card never keeps the handler busy.
     */
    private fun canTick() = attached && windowVisibility == VISIBLE && isShown &&
        item != null && deadlineElapsed > SystemClock.elapsedRealtime()

    private fun updateTimer() {
        val current = item ?: return
        // Rounds up to whole seconds so 00:00:01 stays visible until the deadline is actually
        // reached; for example, 1500 ms left gives (1500 + 999) / 1000 = 2.
        val remaining = ((deadlineElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0L) + 999L) / 1000L
        val nextEyebrow = when {
            !current.enabled -> "РОЗЫГРЫШ НА ПАУЗЕ"
            remaining > 0L -> "✦ РОЗЫГРЫШ ИДЁТ"
            else -> "ПРИЁМ УЧАСТНИКОВ ЗАВЕРШЁН"
        }
        // Texts are reassigned only when they differ, which avoids a redundant setText on every
        // tick.
        if (eyebrow.text.toString() != nextEyebrow) eyebrow.text = nextEyebrow
        countdownCaption.visibility = if (remaining > 0L) VISIBLE else GONE
        val nextTimer = if (remaining > 0L) formatRemaining(remaining) else "Подводим итоги"
        if (countdown.text.toString() != nextTimer) countdown.text = nextTimer
        val action = "Открыть розыгрыш  →"
        if (cta.text.toString() != action) cta.text = action
    }

    private fun restartClock() {
        if (!clockReady) return
        // Clears any pending tick first, so repeated calls never leave two loops running.
        timerHandler.removeCallbacks(tick)
        if (canTick()) timerHandler.post(tick)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Set before restartClock so canTick can pass on attach.
        attached = true
        updateTimer()
        restartClock()
    }

    override fun onDetachedFromWindow() {
        attached = false
        // Stops the loop, so a detached view leaves no callback queued on the main looper.
        timerHandler.removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (!clockReady) return
        // Window visibility is one of canTick's inputs, so each change redraws and re-evaluates
        // the loop.
        updateTimer()
        restartClock()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!clockReady) return
        // Also fires when an ancestor's visibility changes, which alters isShown.
        updateTimer()
        restartClock()
    }

    private fun label(size: Int, color: Int, bold: Boolean = false) = TextView(context).apply {
        textSize = size.toFloat()
        setTextColor(color)
        // Keeps the current typeface family and only adds the bold style.
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun space(top: Int) = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(top)
    }

    /**
     * Converts dp to pixels, truncating toward zero.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Negative input counts as 0. Example: 93784 s gives 1 day and 02:03:04, so the result is
        // the day count, the day marker, then the clock.
        fun formatRemaining(seconds: Long): String {
            val value = seconds.coerceAtLeast(0L)
            val days = value / 86_400L
            val clock = String.format(
                Locale.ROOT,
                "%02d:%02d:%02d",
                value / 3_600L % 24L,
                value / 60L % 60L,
                value % 60L
            )
            return if (days > 0L) "$days д. $clock" else clock
        }

        private fun plural(value: Int, one: String, few: String, many: String): String {
            val tail = value % 100
            return when {
                // Tails 11 to 14 take the many form before the last digit is checked, so 112 gives
                // many, 21 gives one and 23 gives few.
                tail in 11..14 -> many
                value % 10 == 1 -> one
                value % 10 in 2..4 -> few
                else -> many
            }
        }

        private fun prizeWord(value: Int) = plural(value, "приз", "приза", "призов")

        private fun participantWord(value: Int) = plural(value, "участник", "участника", "участников")

        // Values ending in 1, except those ending in 11, take the first form; for example, 21
        // picks the first form and 11 or 12 the second.
        private fun monthWord(value: Int) = if (value % 10 == 1 && value % 100 != 11) "месяца" else "месяцев"
    }
}
