/*
 * Refreshes the stored account for the UI: it snapshots the token and epoch, fetches and installs
 * the account on the IO dispatcher, then reports the outcome through LiveData, with busy blocking
 * re-entry and message carrying status text.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.handler.CosmosAccountAccess
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.util.CosmosAccountApi
import com.belvetec.ang.util.CosmosAuthException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CosmosAccountRefreshState : ViewModel() {
    val busy = MutableLiveData(false)
    val message = MutableLiveData("")

    fun refresh() {
        // Skips when a refresh is already running or no account is stored, so each instance has at
        // most one request in flight.
        if (busy.value == true || !CosmosAccountStore.hasAccount()) return
        val token = CosmosAccountStore.token()
        // These snapshots are compared after the request to detect that the store changed
        // meanwhile.
        val generation = CosmosAccountStore.epoch()
        busy.value = true
        message.value = "Проверяем аккаунт…"
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Failures from the fetch or the install become a Result for the fold below.
                runCatching {
                    val account = CosmosAccountApi.account(token)
                    CosmosAccountAccess.install(account, generation)
                }
            }
            // The stored account changed while the request was running; drop the stale result.
            if (generation != CosmosAccountStore.epoch() || token != CosmosAccountStore.token()) {
                message.value = ""
                busy.value = false
                return@launch
            }
            message.value = result.fold(
                onSuccess = { it.message },
                onFailure = { (it as? CosmosAuthException)?.userMessage ?: "Не удалось обновить аккаунт. Повторите позже." }
            )
            busy.value = false
        }
    }
}
