/*
 * Tracks whether the signed-in account can start a trial, checks the trial status and activates
 * the trial, and exposes the outcome through the presentation and message live data. Both request
 * methods first call syncAccount, which resets all state when the store's epoch differs from the
 * last one seen. Network calls run on the IO dispatcher inside runCatching. A result is applied
 * only if the store's epoch and token still match the values captured before the call.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.handler.CosmosAccountAccess
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.util.CosmosAccountApi
import com.belvetec.ang.util.CosmosAuthException
import com.belvetec.ang.util.CosmosTrialRecovery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the trial availability and activation state of the current account.
 */
class CosmosTrialState : ViewModel() {
    val presentation = MutableLiveData(CosmosTrialPresentation())
    val message = MutableLiveData("")
    /**
     * observedEpoch is the last epoch syncAccount saw. checkedEpoch is the epoch whose status
     * check succeeded, or null when a new check is due.
     */
    private var observedEpoch: String? = null
    private var checkedEpoch: String? = null

    fun syncAccount() {
        val epoch = CosmosAccountStore.epoch()
        // A changed epoch clears the checked marker, the presentation and the message, so nothing
        // from the previous account stays on screen.
        if (observedEpoch != epoch) {
            observedEpoch = epoch
            checkedEpoch = null
            presentation.value = CosmosTrialPresentation()
            message.value = ""
        }
    }

    /**
     * Reads the trial status once per account epoch unless [force] is set.
     * A pending trial that is already active gets its account servers installed.
     */
    fun checkAvailability(force: Boolean = false) {
        syncAccount()
        if (!CosmosAccountStore.hasAccount()) return
        val currentPresentation = presentation.value
        // No check starts while a request is in flight, so the presentation captured as before
        // reflects a settled state.
        if (currentPresentation?.busy == true || currentPresentation?.checking == true) return
        val epoch = CosmosAccountStore.epoch()
        // Without force, a successful check is not repeated within the same epoch. A failed check
        // leaves checkedEpoch null, so the next call tries again.
        if (!force && checkedEpoch == epoch) return
        val token = CosmosAccountStore.token()
        val before = currentPresentation ?: CosmosTrialPresentation()
        presentation.value = before.copy(checking = true)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val status = CosmosAccountApi.trialStatus(token)
                    // before.pending is read before the launch, so the updated account is
                    // installed only if the presentation was pending when the check began.
                    if (before.pending && status.reason == "subscription_active") {
                        val updated = CosmosAccountApi.account(token)
                        // A null account fails requireNotNull, so the check ends up in the failure
                        // path.
                        CosmosAccountAccess.install(requireNotNull(updated), epoch).requireServersUpdated()
                    }
                    status
                }
            }
            // The account changed while the request was running; drop the result.
            if (epoch != CosmosAccountStore.epoch() || token != CosmosAccountStore.token()) {
                syncAccount()
                return@launch
            }
            // Only a success marks this epoch as checked. Any exception, including a failed
            // install, leaves it open for retry.
            checkedEpoch = if (result.isSuccess) epoch else null
            val status = result.getOrNull()
            val errorCode = (result.exceptionOrNull() as? CosmosAuthException)?.errorCode
            presentation.value = CosmosTrialPresentation.afterAvailability(before, status, errorCode)
            if (before.pending && status?.reason == "subscription_active") {
                message.value = "Пробный доступ активирован. Выберите сервер и подключитесь."
            }
        }
    }

    fun activate(consent: Boolean) {
        syncAccount()
        val before = presentation.value ?: CosmosTrialPresentation()
        // Nothing happens without consent, when the presentation does not allow activation, or
        // when there is no account.
        if (!consent || !before.canActivate || !CosmosAccountStore.hasAccount()) return
        val token = CosmosAccountStore.token()
        val epoch = CosmosAccountStore.epoch()
        presentation.value = before.copy(busy = true)
        message.value = if (before.pending) "Проверяем результат активации…" else "Активируем 3 дня и загружаем серверы…"
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // resolve receives the pending flag and three request lambdas. Its account is
                    // installed under the epoch captured at the start, and a null result fails
                    // requireNotNull.
                    val updated = CosmosTrialRecovery.resolve(
                        before.pending,
                        { CosmosAccountApi.trialStatus(token) },
                        { CosmosAccountApi.account(token) },
                        { CosmosAccountApi.activateTrial(token) },
                    )
                    CosmosAccountAccess.install(requireNotNull(updated), epoch).requireServersUpdated()
                }
            }
            // The account changed while the request was running; drop the result.
            if (epoch != CosmosAccountStore.epoch() || token != CosmosAccountStore.token()) {
                syncAccount()
                return@launch
            }
            if (result.isSuccess) {
                presentation.value = CosmosTrialPresentation(unavailable = "subscription_active")
                message.value = "Пробный доступ активирован. Выберите сервер и подключитесь."
            } else {
                val authError = result.exceptionOrNull() as? CosmosAuthException
                val error = authError?.errorCode
                val recovered = CosmosTrialPresentation.afterActivationError(error)
                presentation.value = recovered
                // A pending recovery with any error code other than trial_pending, including a
                // non-auth exception whose code is null, asks the user to recheck. Otherwise the
                // auth error's own message is shown, or a generic reload message if there is none.
                message.value = if (recovered.pending && error != "trial_pending") {
                    "Не удалось подтвердить результат. Доступ мог уже активироваться. Нажмите «Проверить активацию»."
                } else authError?.userMessage ?: "Не удалось загрузить подписку. Проверьте активацию ещё раз."
            }
        }
    }
}
