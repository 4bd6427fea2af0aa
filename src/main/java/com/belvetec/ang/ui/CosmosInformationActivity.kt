/*
 * Shows either Cosmos messages or a paged purchase history, depending on the "messages" intent
 * extra, in a screen built entirely in code. onCreate captures the account epoch, the subscription
 * URL and the payment auth, and current() compares them against the live stores so that stale
 * screens close themselves. load runs a coroutine that either refreshes messages or fetches one
 * history page on the IO dispatcher, merges it into purchases and stores the next cursor. render
 * then rebuilds the whole view tree from that state, and finishRender carries the scroll offset
 * and focus over from the previous tree.
 */
package com.belvetec.ang.ui

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope

import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosMessages
import com.belvetec.ang.util.CosmosPaymentAuth
import com.belvetec.ang.util.CosmosPurchase
import com.belvetec.ang.util.CosmosPurchaseHistory

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CosmosInformationActivity : AppCompatActivity() {
    private val messages get() = intent.getBooleanExtra("messages", false)
    private val subscriptionId get() = intent.getStringExtra("subscription_id").orEmpty()
    private val purchases = mutableListOf<CosmosPurchase>()
    private var column: LinearLayout? = null
    private var scroll: ScrollView? = null
    /**
     * Cursor for the next history page as returned by the server; null means there are no further
     * pages, so no "Показать ещё" button is shown.
     */
    private var next: Long? = null
    /**
     * True while a load coroutine runs; it blocks a second load and disables both buttons, and is
     * reset in load's finally block.
     */
    private var busy = false
    private var notice = ""
    private val palette get() = CosmosTheme.palette(this)
    /**
     * Captured once in onCreate; current() closes the screen once the store reports a different
     * epoch.
     */
    private var epoch = ""
    private var originalUrl: String? = null
    private var auth: CosmosPaymentAuth? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        CosmosTheme.apply(this)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        CosmosTheme.applySystemBars(this)
        epoch = CosmosAccountStore.epoch()
        originalUrl = MmkvManager.decodeSubscription(subscriptionId)?.url
        auth = CosmosPaymentAuth.forSubscription(CosmosAccountStore.token(), originalUrl)
        // History mode needs an auth and, when a subscription id is given, a stored subscription
        // for it; otherwise the screen closes before drawing. Messages mode needs neither.
        if (!messages && (auth == null || (subscriptionId.isNotBlank() && originalUrl == null))) return finish()
        render()
        load(false)
    }

    // Purchase history stays valid only while the account and subscription it was opened for are unchanged.
    private fun current() = messages || (
        epoch == CosmosAccountStore.epoch() &&
            originalUrl == MmkvManager.decodeSubscription(subscriptionId)?.url &&
            (auth?.accountToken == null || auth?.accountToken == CosmosAccountStore.token())
        )

    override fun onResume() {
        super.onResume()
        if (!current()) finish()
    }

    override fun onStop() {
        // History is dropped and the screen closed whenever it leaves the foreground, but not
        // during a configuration change such as rotation; messages mode stays open.
        if (!isChangingConfigurations && !messages) {
            purchases.clear()
            finish()
        }
        super.onStop()
    }

    private fun load(more: Boolean) {
        // Overlapping loads are ignored, and a stale account or subscription never triggers a
        // fetch.
        if (busy || !current()) return
        busy = true
        notice = "Загружаем…"
        render()
        // A refresh always starts from cursor 0; "more" resumes from the stored cursor, falling
        // back to 0 if none is stored.
        val before = if (more) next ?: 0L else 0L
        lifecycleScope.launch {
            try {
                if (messages) {
                    val fresh = CosmosMessages.refresh(applicationContext, true)
                    notice = if (fresh) "" else "Не удалось обновить. Показаны сохранённые действующие сообщения."
                } else {
                    val page = withContext(Dispatchers.IO) { CosmosPurchaseHistory.load(auth!!, before) }
                    // The account can change while the request is in flight, so the page is
                    // discarded and the screen closed if the captured state no longer matches.
                    if (!current()) return@launch finish()
                    if (!more) purchases.clear()
                    // Only ids not already listed are appended, so overlapping pages add no
                    // duplicates: with ids 1 and 2 held and a page of 2 and 3, only 3 is added.
                    purchases += page.items.filter { item -> purchases.none { it.id == item.id } }
                    next = page.next
                    notice = "Данные сайта. Платежи Telegram-бота могут не отображаться."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notice = "Не удалось получить данные. Проверьте интернет и повторите. Список не означает отсутствие покупок."
            } finally {
                busy = false
                // Redraws only for a live, still-matching screen, so a finished or stale activity
                // does not rebuild its views.
                if (!isFinishing && current()) render()
            }
        }
    }

    private fun render() {
        // Scroll offset and focus are read from the old tree before it is replaced.
        val previous = scroll?.scrollY ?: 0
        val focus = column?.let(CosmosFocus::capture)
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(24))
            setBackgroundColor(palette.background)
        }
        column!!.addView(button("‹  Назад") { finish() })
        column!!.addView(label(if (messages) "Сообщения Cosmos" else "История покупок", 25, true), gap())
        column!!.addView(button(if (busy) "Загрузка…" else "Обновить") { load(false) }.apply { isEnabled = !busy }, gap())
        if (notice.isNotEmpty()) column!!.addView(label(notice, 14), gap())
        if (messages) {
            val stored = CosmosMessages.read(this)
            if (stored.isEmpty() && !busy) column!!.addView(label("Сейчас нет действующих сообщений.", 16), gap())
            stored.forEach { message ->
                column!!.addView(card(message.title, message.body), gap())
                // Each message is marked seen as it is drawn, so every render of this screen marks
                // all stored messages.
                CosmosMessages.markSeen(this, message)
            }
            return finishRender(previous, focus)
        }
        // The empty-list text appears only after a successful load, whose notice starts with
        // "Данные", so a failed load never claims there are no purchases.
        if (purchases.isEmpty() && !busy && notice.startsWith("Данные")) {
            column!!.addView(label("Покупок пока нет.", 16), gap())
        }
        purchases.forEach { item ->
            val status = mapOf(
                "paid" to "Оплачено · обрабатывается",
                "completed" to "Оплачено · выполнено",
                "pending" to "Ожидает оплаты",
                "failed" to "Ошибка обработки",
                "canceled" to "Отменено"
            )[item.status]
            val type = mapOf("new" to "Подписка", "renewal" to "Продление подписки", "device_limit" to "Дополнительные устройства", "other" to "Покупка")[item.type]
            // A timestamp carrying an offset is shifted to the device's time zone; one without an
            // offset is formatted as it stands; if neither parse succeeds, the raw string is
            // shown.
            val date = runCatching { OffsetDateTime.parse(item.created.replace(" ", "T")).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) }
                .getOrElse { runCatching { LocalDateTime.parse(item.created.replace(" ", "T")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) }.getOrDefault(item.created) }
            // A blank title falls back to the type label, and RUB amounts use the ruble sign
            // instead of the currency code.
            column!!.addView(card(item.title.ifBlank { type.orEmpty() }, "$type\n${item.amount} ${if (item.currency == "RUB") "₽" else item.currency}\n$status\n$date"), gap())
        }
        if (next != null) column!!.addView(button("Показать ещё") { load(true) }.apply { isEnabled = !busy }, gap())
        finishRender(previous, focus)
    }

    private fun finishRender(previous: Int, focus: CosmosFocus.Target?) {
        scroll = ScrollView(this).apply {
            addView(CosmosToolContent(context, column!!))
            isFillViewport = true
            // System bar insets become padding, so the content is not drawn under the status or
            // navigation bar.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        setContentView(scroll)
        CosmosFocus.decorate(column!!)
        // Scrolling waits for layout because before layout the content has no height and the saved
        // offset could not be applied.
        scroll!!.doOnLayout { it.scrollTo(0, previous) }
        CosmosFocus.restore(column!!, focus)
    }

    private fun card(title: String, body: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(18), dp(18), dp(18))
        background = GradientDrawable().apply {
            setColor(palette.panel)
            cornerRadius = dp(20).toFloat()
        }
        addView(label(title, 18, true))
        addView(label(body, 15), gap())
    }

    private fun label(text: String, size: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        textSize = size.toFloat()
        setTextColor(if (bold) palette.ink else palette.muted)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun button(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        minHeight = dp(52)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        // Both refresh labels share one tag, so the refresh button keeps the same tag whether or
        // not a load is running.
        tag = "information-${if (text == "Загрузка…" || text == "Обновить") "refresh" else text}"
        setOnClickListener { action() }
    }

    private fun gap() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) }

    /**
     * Converts dp to pixels and truncates the result: at density 2.75, 20 dp gives 55 px and 18 dp
     * gives 49 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
