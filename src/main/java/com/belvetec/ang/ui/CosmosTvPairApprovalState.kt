/*
 * Holds the phone-side state for approving a TV pairing code. configure snapshots the subscription
 * URL, account token and epoch. approve then sends the code through CosmosTvPairApi on
 * viewModelScope and reports progress through the busy, message and completed LiveData. current()
 * compares that snapshot against the stores both before the request and after it returns, so a
 * result is not applied after the account has changed. configure must run first: while auth is
 * null, approve returns immediately.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosAuthException
import com.belvetec.ang.util.CosmosPaymentAuth
import com.belvetec.ang.util.CosmosTvPairApi

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

class CosmosTvPairApprovalState : ViewModel() {
    /**
     * Stays null until configure succeeds, which disables approve.
     */
    private var auth: CosmosPaymentAuth? = null
    private var subscriptionId = ""
    private var originalUrl: String? = null
    private var epoch = ""

    val busy = MutableLiveData(false)
    val message = MutableLiveData("")
    val completed = MutableLiveData(false)
    var subscriptionName = "Cosmos"
        private set
    var draftCode = ""

    fun configure(id: String) {
        // Once auth is set or work has started, configure does nothing, so repeated calls cannot
        // reset the snapshot.
        if (auth != null || busy.value == true || completed.value == true) return
        subscriptionId = id
        val item = MmkvManager.decodeSubscription(id)
        originalUrl = item?.url
        // A non-empty id with no stored subscription leaves auth null. An empty id continues with
        // a null URL.
        if (id.isNotEmpty() && item == null) return
        auth = CosmosPaymentAuth.forSubscription(CosmosAccountStore.token(), originalUrl)
        // Blank or missing remarks fall back to "Cosmos". Longer names are cut to 80 characters.
        subscriptionName = item?.remarks?.take(80)?.takeIf { it.isNotBlank() } ?: "Cosmos"
        epoch = CosmosAccountStore.epoch()
    }

    fun hasAuth(): Boolean = auth != null

    /**
     * This is true when there is no auth. The token check is skipped when the session has no
     * account token.
     */
    fun current(): Boolean = auth == null ||
        (epoch == CosmosAccountStore.epoch() &&
            originalUrl == MmkvManager.decodeSubscription(subscriptionId)?.url &&
            (auth?.accountToken == null || auth?.accountToken == CosmosAccountStore.token()))

    fun approve(code: String) {
        val session = auth ?: return
        // Blocks double submission and approval after success.
        if (busy.value == true || completed.value == true || !current()) return
        busy.value = true
        message.value = "Подтверждаем телевизор…"
        viewModelScope.launch {
            try {
                val result = CosmosTvPairApi.approve(session, code)
                // Throws if the scope was cancelled, for example when the ViewModel is cleared, so
                // the UI is not updated afterwards.
                ensureActive()
                if (!current()) {
                    message.value = "Аккаунт изменился. Откройте подключение телевизора заново."
                    return@launch
                }
                // Any status other than "approved" is reported as an expired code.
                if (result.status == "approved") completed.value = true
                else message.value = "Код больше не действует. Получите новый код на телевизоре."
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than shown as an error message.
                throw e
            } catch (e: Exception) {
                if (!current()) {
                    message.value = "Аккаунт изменился. Откройте подключение телевизора заново."
                    return@launch
                }
                message.value = (e as? CosmosAuthException)?.userMessage ?: "Не удалось подтвердить телевизор. Повторите попытку."
            } finally {
                // This also runs on the early return@launch exits, so busy is always cleared.
                busy.value = false
            }
        }
    }
}
