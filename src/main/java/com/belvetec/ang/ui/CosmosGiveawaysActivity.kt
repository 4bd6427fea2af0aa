/*
 * In onCreate, reads the account epoch, the subscription url and a payment auth once. It then
 * binds CosmosGiveawaysState to a key built from the epoch and the auth identity, and rebuilds the
 * page for every screen the state publishes. Refresh, joining and the membership check all go
 * through load, which gives the state the auth, the current check and an optional giveaway id.
 * Each card is shaped by the giveaway's status, its condition notice and the user's participant
 * record.
 */
package com.belvetec.ang.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.viewModels
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosGiveaway
import com.belvetec.ang.util.CosmosPaymentAuth

/**
 * The giveaways: conditions, countdown, joining, the referral link and invitations, and results.
 * Opened with "subscription_id" and, from the home card, "giveaway_id", which is shown first.
 */
class CosmosGiveawaysActivity : CosmosToolActivity() {
    private val state: CosmosGiveawaysState by viewModels()
    /**
     * auth, epoch and url are captured once in onCreate; current compares them with fresh reads
     * later on.
     */
    private var auth: CosmosPaymentAuth? = null
    private var epoch = ""
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        epoch = CosmosAccountStore.epoch()
        url = MmkvManager.decodeSubscription(intent.getStringExtra("subscription_id").orEmpty())?.url
        auth = CosmosPaymentAuth.forSubscription(CosmosAccountStore.token(), url)
        // For example, epoch "e" with no auth gives the key "e|".
        state.bind(epoch + "|" + auth?.identity().orEmpty())
        state.screen.observe(this) { render(it) }
        load()
    }

    /** Results apply only while the account and subscription are the ones the screen opened with. */
    private fun current() = epoch == CosmosAccountStore.epoch() &&
        url == MmkvManager.decodeSubscription(intent.getStringExtra("subscription_id").orEmpty())?.url &&
        (auth?.accountToken == null || auth?.accountToken == CosmosAccountStore.token())

    /**
     * current is passed as a function reference rather than a value, so it can be evaluated when a
     * result arrives.
     */
    private fun load(joinId: String? = null) = state.load(auth, ::current, joinId)

    private fun render(screen: CosmosGiveawayScreen) {
        val column = page()
        column.addView(label("Розыгрыши Cosmos", 25, true), gap())
        if (screen.message.isNotBlank()) column.addView(label(screen.message, 15).apply { if (screen.error) setTextColor(palette.error) }, gap())
        val featured = intent.getStringExtra("giveaway_id")
        // Sorting on a Boolean puts true after false, so descending order moves the featured
        // giveaway to the front. The sort is stable, so the rest keep their order.
        val items = screen.items.filter { it.visible }.sortedByDescending { it.id == featured }
        // The empty text waits for loaded, so it does not show during the first fetch.
        if (items.isEmpty() && screen.loaded) column.addView(label("Сейчас розыгрышей нет. Загляните позже.", 16), gap())
        items.forEach { column.addView(card(it, screen.busy), gap()) }
        column.addView(button(if (screen.busy) "Загрузка…" else "Обновить") { load() }.apply { isEnabled = !screen.busy }, gap())
        show(column)
    }

    private fun card(item: CosmosGiveaway, busy: Boolean) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(18), dp(18), dp(18))
        background = GradientDrawable().apply { setColor(palette.panel); cornerRadius = dp(20).toFloat() }
        addView(label(item.title, 19, true))
        // Open giveaways are accepting entries. Published ones that are no longer open have closed
        // entry. Any other status is shown as results announced.
        addView(label(if (item.open()) "Идёт приём участников" else if (item.status == "published") "Приём участников завершён" else "Итоги подведены", 14).apply { setTextColor(palette.accent) }, gap(6))
        addView(label(item.description, 15), gap(8))
        if (item.open()) addView(CosmosGiveawayCountdownView(context, item.endsAt), gap(12))
        // A prize covering a single place reads "1 место", and a range reads "2–5 места", followed
        // by its number of months.
        val prizes = item.prizes.joinToString("\n") { prize ->
            val places = if (prize.from == prize.to) "${prize.from} место" else "${prize.from}–${prize.to} места"
            "$places — подписка на ${prize.months} мес."
        }
        addView(label("Призы (победителей: ${item.winners})\n$prizes", 15), gap(12))
        item.participantCount?.let { addView(label("Участников: $it", 14), gap(6)) }
        // The notice depends on whether auth exists. The membership check button appears only
        // while the giveaway is open or the user is already a participant.
        CosmosGiveawayConditionPresentation.notice(item, auth != null)?.let { notice ->
            addView(label(notice.title, 16, true).apply { if (notice.notMember) setTextColor(palette.warning) }, gap(14))
            addView(label(notice.description, 14), gap(4))
            item.telegramChannelUrl?.let { channel -> addView(button("Открыть канал ↗") { CosmosBrowser.open(this@CosmosGiveawaysActivity, channel) }, gap(8)) }
            if (item.open() || item.participant != null) {
                addView(button("Проверить подписку") { load(item.id) }.apply { isEnabled = !busy }, gap(8))
            }
        }
        val participant = item.participant
        // The first matching branch wins. Exclusion is checked before any other participant state.
        // A closed giveaway with no participant adds nothing here.
        when {
            participant?.excluded == true ->
                addView(label("Участие недоступно. ${participant.exclusionReason.orEmpty()}".trim(), 15).apply { setTextColor(palette.error) }, gap(14))
            participant != null -> {
                addView(label(if (item.participationConfirmed) "Вы участвуете · билетов: ${participant.tickets}" else "Заявка сохранена · билетов: ${participant.tickets}", 16, true), gap(14))
                participant.wonMonths?.let { months ->
                    val status = when (participant.prizeStatus) {
                        "awarded" -> "приз начислен"
                        "review" -> "приз на проверке"
                        else -> "приз начисляется"
                    }
                    addView(label("Вы выиграли подписку на $months мес. — $status.", 16, true).apply { setTextColor(palette.success) }, gap(8))
                }
                participant.referralUrl?.let { link ->
                    addView(label("Приглашайте друзей: каждый приглашённый добавляет билет.\n$link", 14), gap(10))
                    addView(button("Скопировать приглашение") { copy(link) }, gap(8))
                }
                participant.invitationSummary?.let { summary ->
                    addView(label("Приглашено: ${summary.total} · засчитано: ${summary.credited} · ждут: ${summary.pending} · не засчитано: ${summary.ineligible}", 14), gap(10))
                }
                participant.invitations.forEach { invitation ->
                    val status = mapOf("credited" to "засчитано", "pending" to "ждёт проверки", "ineligible" to "не засчитано")[invitation.status]
                    addView(label("${invitation.label} — $status", 14), gap(4))
                }
            }
            // Joining reuses load with the giveaway id, the same call the membership check makes.
            item.open() && auth != null -> addView(button("Участвовать") { load(item.id) }.apply { isEnabled = !busy }, gap(14))
            item.open() -> addView(label("Войдите в аккаунт или добавьте подписку, чтобы участвовать.", 14), gap(14))
        }
    }

    private fun copy(link: String) {
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Приглашение Cosmos", link))
        Toast.makeText(this, "Приглашение скопировано", Toast.LENGTH_SHORT).show()
    }
}
