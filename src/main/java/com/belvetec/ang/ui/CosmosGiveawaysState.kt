/*
 * Keeps the giveaway screen as LiveData and runs giveaway loads or joins on the IO dispatcher.
 * load checks that the caller is still current and asks the gate for a request token. It marks the
 * screen busy, then fetches in viewModelScope. When the fetch finishes, the gate decides whether
 * the result still applies. An accepted success replaces the items and sets a join-specific
 * message, while a failure keeps the old items and may tag the joined giveaway with a Telegram
 * status. bind resets the screen whenever the gate reports true for a new identity.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belvetec.ang.util.CosmosAuthException
import com.belvetec.ang.util.CosmosGiveaway
import com.belvetec.ang.util.CosmosGiveawayRequestGate
import com.belvetec.ang.util.CosmosGiveaways
import com.belvetec.ang.util.CosmosPaymentAuth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class CosmosGiveawaysState : ViewModel() {
    private val gate = CosmosGiveawayRequestGate()
    val screen = MutableLiveData(CosmosGiveawayScreen())

    fun bind(identity: String) {
        if (gate.bind(identity)) screen.value = CosmosGiveawayScreen()
    }

    /**
     * Open and protected so a subclass can replace the network call; the join branch needs auth,
     * which load ensures before getting here.
     */
    protected open suspend fun fetch(auth: CosmosPaymentAuth?, joinId: String?): List<CosmosGiveaway> =
        withContext(Dispatchers.IO) {
            if (joinId == null) CosmosGiveaways.load(auth) else CosmosGiveaways.join(requireNotNull(auth), joinId)
        }

    fun load(auth: CosmosPaymentAuth?, current: () -> Boolean, joinId: String? = null) {
        // A join without auth, or a caller that is no longer current, returns before any state
        // changes.
        if (!current() || (joinId != null && auth == null)) return
        // A null token from the gate drops this call without marking the screen busy.
        val request = gate.begin() ?: return
        val previous = requireNotNull(screen.value)
        screen.value = previous.copy(
            busy = true,
            error = false,
            message = if (joinId == null) "Обновляем розыгрыши…" else "Подтверждаем участие…",
        )
        viewModelScope.launch {
            val result = try {
                Result.success(fetch(auth, joinId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // If the gate rejects this token, the result is discarded and the screen is left as it
            // is.
            if (!gate.complete(request)) return@launch
            if (!current()) {
                screen.value = CosmosGiveawayScreen()
                return@launch
            }
            // Reads the latest screen rather than previous, so changes made during the fetch are
            // kept.
            val base = requireNotNull(screen.value)
            screen.value = result.fold(
                onSuccess = { giveaways ->
                    val changed = giveaways.find { it.id == joinId }
                    base.copy(
                        items = giveaways,
                        busy = false,
                        loaded = true,
                        error = false,
                        message = when {
                            joinId == null -> ""
                            changed?.participationConfirmed == true -> "Участие подтверждено! Ваш билет сохранён на сервере."
                            changed?.telegramRequired == true -> "Заявка сохранена. Подтвердите Telegram, чтобы участвовать."
                            else -> "Данные розыгрыша обновлены."
                        },
                    )
                },
                onFailure = { error ->
                    val code = (error as? CosmosAuthException)?.errorCode
                    val status = when (code) {
                        "telegram_link_required" -> "link_required"
                        "telegram_membership_required" -> "not_member"
                        "telegram_verification_pending", "telegram_identity_used" -> "check_required"
                        "telegram_unavailable" -> "unavailable"
                        else -> null
                    }
                    base.copy(
                        busy = false,
                        error = true,
                        message = CosmosGiveaways.error(error),
                        // Mark the joined giveaway with the Telegram requirement reported by the server.
                        items = base.items.map { item ->
                            if (item.id == joinId && item.telegramRequired && status != null)
                                // Example: error code telegram_membership_required gives status
                                // not_member, so a matching item that already requires Telegram
                                // gets telegramState not_member, and its participant, if there is
                                // one, becomes pending; unknown codes leave the items unchanged.
                                item.copy(telegramState = status, participant = item.participant?.copy(eligibility = "pending"))
                            else item
                        },
                    )
                },
            )
        }
    }
}
