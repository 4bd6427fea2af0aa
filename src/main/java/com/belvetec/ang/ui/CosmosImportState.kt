/*
 * Refreshes a subscription off the main thread and reports progress through two LiveData fields
 * that the UI observes. update saves the subscription, asks the config manager to fetch its
 * servers and, on success, stores it as the active one. A new subscription that yields no servers
 * or throws is removed.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosDeviceAccessException
import com.belvetec.ang.util.CosmosErrorReports
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CosmosImportState : ViewModel() {
    val busy = MutableLiveData(false)
    val message = MutableLiveData("")

    fun update(subscription: SubscriptionCache, isNew: Boolean) {
        // Ignores calls while a refresh runs, so repeated taps cannot start overlapping loads.
        if (busy.value == true) return
        busy.value = true
        message.value = "Загружаем серверы…"
        viewModelScope.launch {
            var failureCode: String? = null
            val success = withContext(Dispatchers.IO) {
                try {
                    MmkvManager.encodeSubscription(subscription.guid, subscription.subscription)
                    val result = AngConfigManager.updateConfigViaSub(subscription, true, true)
                    failureCode = result.errorCode
                    // Both counts must be positive: for example, 3 successes with 0 configs still
                    // counts as a failure.
                    val ready = result.successCount > 0 && result.configCount > 0
                    if (ready) MmkvManager.encodeSettings(CosmosAccountStore.ACTIVE_SUB, subscription.guid)
                    else if (isNew) MmkvManager.removeSubscription(subscription.guid)
                    ready
                } catch (e: Exception) {
                    // A newly added subscription that failed to load is discarded
                    if (isNew) MmkvManager.removeSubscription(subscription.guid)
                    false
                }
            }
            if (!success) {
                CosmosErrorReports.report(AngApplication.application, "subscription_refresh_failed")
            }
            // Copied into a val so the null check below can smart-cast a var that the IO lambda
            // captured and changed.
            val code = failureCode
            message.value = if (success) "Серверы обновлены. Выберите сервер и подключитесь."
            else if (code != null) CosmosDeviceAccessException(code).message
            else "Не удалось обновить подписку. Проверьте ссылку и интернет, затем повторите."
            // Cleared only after the message is set, so the next update is accepted once the
            // result is shown.
            busy.value = false
        }
    }
}
