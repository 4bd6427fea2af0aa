/*
 * Lists the devices of one subscription and runs a device reset that swaps the subscription link
 * for a new one. configure binds the ViewModel once to a subscription id, the account epoch and
 * the current link, and current() rechecks that binding before and after each step so stale
 * results are dropped. A reset is first saved as a pending record, then the server returns a new
 * link, the confirmed record is saved, and install rewrites the subscription, reimports its
 * profiles and clears the record. The busy, data, message and completed LiveData fields carry the
 * state to the UI.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.CosmosDeviceResetPending
import com.belvetec.ang.handler.CosmosDeviceResetStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.util.CosmosDeviceList
import com.belvetec.ang.util.CosmosDeviceManagementApi
import com.belvetec.ang.util.CosmosPaymentAuth
import com.belvetec.ang.util.CosmosVpnPresence

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CosmosDevicesState : ViewModel() {
    /**
     * Captured in configure; once CosmosAccountStore reports another epoch, current() turns false
     * for good.
     */
    private var epoch = ""
    private var url = ""
    private val app get() = AngApplication.application
    var subId = ""
        private set
    /**
     * Reread from the store on each access, so two reads within one method can differ.
     */
    val pending get() = CosmosDeviceResetStore.load(app, epoch, subId)
    internal var fetch: (CosmosPaymentAuth) -> CosmosDeviceList = CosmosDeviceManagementApi::list

    internal var resetRequest: (CosmosPaymentAuth, String) -> String = CosmosDeviceManagementApi::reset
    val busy = MutableLiveData(false)
    val data = MutableLiveData<CosmosDeviceList?>()
    val message = MutableLiveData("")
    val completed = MutableLiveData(false)
    /**
     * Once subId is non-empty, later calls return early, so the binding never moves to another
     * subscription.
     */
    fun configure(id: String) {
        if (subId.isNotEmpty()) return
        subId = id; epoch = CosmosAccountStore.epoch(); url = MmkvManager.decodeSubscription(id)?.url.orEmpty()
    }

    /**
     * With url A and pending newUrl B, a stored link of A or B passes and C fails, so a
     * half-finished reset still counts as current.
     */
    fun current(): Boolean {
        if (epoch != CosmosAccountStore.epoch()) return false
        if (subId.isEmpty()) return true
        val sub = MmkvManager.decodeSubscription(subId) ?: return false
        val addresses = listOf(url, pending?.newUrl)
        return sub.url in addresses
    }

    fun load() {
        if (busy.value == true || !current()) return
        // While a reset record is stored, listing is refused so the user resumes the reset
        // instead.
        if (pending != null) {
            message.value = "Сохранён незавершённый сброс. Продолжите его, чтобы получить новую ссылку."
            return
        }
        // A blank link is passed as null; if no auth can be built, nothing starts and busy stays
        // false.
        val auth =
            CosmosPaymentAuth.forSubscription(CosmosAccountStore.token(), url.ifBlank { null })
                ?: return
        busy.value = true
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { fetch(auth) }
                // Rechecked after the IO call because the account may have changed while it ran.
                if (current()) {
                    data.value = result
                    // Keeps the success text of a finished reset visible after the follow-up
                    // reload.
                    if (completed.value != true) message.value = ""
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (current()) message.value = CosmosDeviceManagementApi.message(e)
            } finally {
                busy.value = false
            }
        }
    }

    fun reset() {
        if (busy.value == true || !current()) return
        if (CosmosVpnPresence.profilesInUse()) {
            message.value = "Сначала отключите VPN на этом устройстве, затем повторите сброс."
            return
        }
        // A record exists but could not be read, so no new reset with a fresh operation id is
        // started.
        if (pending == null && CosmosDeviceResetStore.exists(app, epoch, subId)) {
            message.value =
                "Не удалось прочитать сохранённый сброс. Войдите заново по почте или новой ссылке. Новый сброс автоматически не запускается."
            return
        }
        // A new reset needs the last fetched list to allow it; resuming a pending one skips this.
        if (pending == null && data.value?.canReset != true) return
        // Resuming reuses the stored operation id and old link.
        val operation = pending ?: CosmosDeviceResetPending(epoch, subId, url)
        try {
            // The record is written before any network call, so an interrupted reset can be
            // resumed.
            CosmosAccountStore.locked {
                check(current())
                CosmosDeviceResetStore.save(app, operation)
            }
        } catch (_: Exception) {
            message.value =
                "Не удалось сохранить операцию. Проверьте вход и свободную память, затем повторите."
            return
        }
        completed.value = false
        busy.value = true
        message.value = "Меняем ссылку и сбрасываем устройства…"
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // When the new link is already stored, the server is not asked again.
                    val newUrl =
                        operation.newUrl ?: resetRequest(
                            CosmosPaymentAuth(null, operation.oldUrl),
                            operation.operationId
                        )
                    ensureActive()
                    // Keeps the same operation id and old link and adds the new link, so a later
                    // failure in install resumes from here.
                    val confirmed = CosmosDeviceResetPending(
                        epoch, subId, operation.oldUrl, operation.operationId, newUrl
                    )
                    CosmosAccountStore.locked {
                        check(current())
                        CosmosDeviceResetStore.save(app, confirmed)
                    }
                    install(confirmed)
                }
                if (current()) {
                    completed.value = true
                    message.value =
                        "Все устройства сброшены, ссылка заменена. Это устройство зарегистрировано заново — выберите сервер и подключитесь. На остальных войдите по новой ссылке или почте; телевизор подключите новым кодом."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (current()) {
                    // If the new link was already saved, only the profile import failed, so the
                    // user is told not to reset again.
                    message.value = if (pending?.newUrl != null) {
                        "Ссылка уже заменена. Не удалось загрузить серверы: проверьте интернет и срок подписки, затем нажмите «Загрузить серверы». Повторный сброс не требуется."
                    } else {
                        CosmosDeviceManagementApi.message(e)
                    }
                }
            } finally {
                busy.value = false
            }
            // Runs after finally has cleared busy, so load is not blocked.
            if (completed.value == true) load()
        }
    }

    /**
     * Under the account lock it swaps the link and drops old profiles, imports outside the lock,
     * then selects a server and clears the record under the lock again.
     */
    private suspend fun install(operation: CosmosDeviceResetPending) {
        val newUrl = requireNotNull(operation.newUrl)
        val sub = CosmosAccountStore.locked {
            // Aborts if the account changed or a VPN profile is in use.
            check(current() && !CosmosVpnPresence.profilesInUse())
            SubscriptionUpdater.cancelOne(subId = subId)
            val old = MmkvManager.decodeSubscription(subId) ?: error("Account changed")
            // Profiles of the replaced link are dropped before importing the new one.
            if (old.url != newUrl) {
                MmkvManager.removeServerViaSubid(subId)
                if (MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB) == subId) {
                    MmkvManager.setSelectServer("")
                }
            }
            // lastUpdated is set to -1.
            val replacement = old.copy(url = newUrl, enabled = true, lastUpdated = -1L)
            MmkvManager.encodeSubscription(subId, replacement)
            // Updating url keeps current() true once the pending record is gone.
            url = newUrl
            SubscriptionCache(subId, replacement)
        }
        val result = AngConfigManager.updateConfigViaSub(sub, true, true)
        coroutineContext.ensureActive()
        // At least one successful import with at least one config is required; otherwise the
        // record stays for a retry.
        if (result.successCount <= 0 || result.configCount <= 0) error("Check failed.")
        CosmosAccountStore.locked {
            check(current() && !CosmosVpnPresence.profilesInUse())
            MmkvManager.encodeSettings(CosmosAccountStore.ACTIVE_SUB, subId)
            MmkvManager.setSelectServer(MmkvManager.decodeServerList(subId).firstOrNull().orEmpty())
            // Cleared only after the import worked, so any earlier failure leaves the confirmed
            // record for resuming.
            CosmosDeviceResetStore.clear(app, operation)
            // A failure here is swallowed and does not undo the finished reset.
            runCatching { SubscriptionUpdater.syncOne(subId = subId) }
        }
    }
}
