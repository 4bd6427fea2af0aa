/*
 * Handles account entry: email/password registration confirmed by a code, email/password login,
 * and login by subscription link. Every action is ignored while busy, sets busy and clears the
 * error, runs network and storage work on the IO dispatcher, then updates the LiveData fields on
 * the main thread. The registration challenge id, email and completion notice are kept in saved
 * state so they survive process recreation. The link path reads the store epoch when the user acts
 * and checks it again under the store lock before each write, so it stops if the account state
 * changed meanwhile.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.CosmosAccountAccess
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosAccountApi
import com.belvetec.ang.util.CosmosAuthException
import com.belvetec.ang.util.CosmosDeviceAccessException
import com.belvetec.ang.util.CosmosRegistrationChallenge
import com.belvetec.ang.util.CosmosRemoteConfig
import com.belvetec.ang.util.CosmosSubscriptionLink
import com.belvetec.ang.util.CosmosVpnPresence
import com.belvetec.ang.util.Utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CosmosLoginState(savedStateHandle: SavedStateHandle) : ViewModel() {
    /**
     * Runs at construction, before any action reads the store epoch.
     */
    init { CosmosAccountStore.beginLoginSession() }
    private val saved = CosmosLoginSavedState(savedStateHandle)
    val busy = MutableLiveData(false)
    val error = MutableLiveData("")
    val completed = MutableLiveData(false)
    val registering = saved.registering
    /**
     * Rebuilt from the saved id so the code-entry step reappears after recreation; null when no id
     * was saved.
     */
    val challenge = MutableLiveData(saved.challengeId?.let(::CosmosRegistrationChallenge))
    val completionMessage: String get() = saved.notice
    val registrationEmail: String get() = saved.email

    /**
     * Clears the saved and live copies together so they never disagree.
     */
    private fun clearChallenge() {
        saved.clearChallenge()
        challenge.value = null
    }

    /**
     * Switching screens drops any pending challenge and error.
     */
    fun registrationScreen(show: Boolean) {
        if (busy.value == true) return
        clearChallenge()
        error.value = ""
        registering.value = show
    }

    fun restartRegistration() {
        if (busy.value == true) return
        clearChallenge()
        error.value = ""
    }

    /**
     * If VPN services are active, check throws IllegalStateException, which is not a
     * CosmosAuthException, so the generic message is shown. On success the challenge id and email
     * are saved.
     */
    fun startRegistration(email: String, password: String) {
        if (busy.value == true) return
        busy.value = true
        error.value = ""
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    check(!CosmosVpnPresence.servicesActive())
                    CosmosAccountApi.start(email, password)
                }
            }
            busy.value = false
            result.onSuccess {
                saved.rememberChallenge(it.id, email)
                challenge.value = it
            }
            result.exceptionOrNull()?.let {
                error.value = (it as? CosmosAuthException)?.userMessage ?: "Не удалось отправить код. Повторите попытку."
            }
        }
    }

    fun verifyRegistration(code: String) {
        // Does nothing until a challenge exists.
        val id = challenge.value?.id ?: return
        if (busy.value == true) return
        busy.value = true
        error.value = ""
        // Read on the main thread before launching, so it reflects the state when the user acted.
        val epoch = CosmosAccountStore.epoch()
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { CosmosAccountAccess.install(CosmosAccountApi.verify(id, code), epoch) }
            }
            busy.value = false
            result.onSuccess {
                // A notice is kept only for an account that has a subscription whose servers were
                // not updated, e.g. hasSubscription true and serversUpdated false.
                saved.notice = if (it.hasSubscription && !it.serversUpdated) it.message else ""
                clearChallenge()
                registering.value = false
                completed.value = true
            }
            result.exceptionOrNull()?.let {
                error.value = (it as? CosmosAuthException)?.userMessage
                    ?: "Не удалось завершить вход. Если аккаунт уже создан, войдите по почте и паролю."
            }
        }
    }

    /**
     * A non-null email selects email login, with a null password sent as empty; otherwise the link
     * path runs.
     */
    fun login(link: String? = null, email: String? = null, password: String? = null) {
        if (busy.value == true) return
        busy.value = true; error.value = ""
        val epoch = CosmosAccountStore.epoch()
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    if (CosmosVpnPresence.servicesActive()) throw CosmosAuthException("Сначала отключите подключение.")
                    if (email != null) {
                        CosmosAccountAccess.install(CosmosAccountApi.login(email, password ?: ""), epoch).let { if (it.hasSubscription && !it.serversUpdated) it.message else "" }
                    } else {
                        CosmosRemoteConfig.refresh(AngApplication.application, true)
                        val url = CosmosSubscriptionLink.validate(link ?: "") ?: throw CosmosAuthException("Проверьте ссылку подписки.")
                        // Reuses a stored subscription with the same validated URL instead of
                        // creating a duplicate.
                        val existing = MmkvManager.decodeSubscriptions().firstOrNull { it.subscription.url == url }
                        currentCoroutineContext().ensureActive()
                        // A new entry is marked pending until the final commit clears the flag.
                        val item = existing ?: SubscriptionCache(Utils.getUuid(), SubscriptionItem(remarks = "Cosmos", url = url, userAgent = "v2rayNG/1.10.0", cosmosLoginPending = true))
                        CosmosAccountStore.locked {
                            // If the epoch moved, check throws and nothing is written.
                            check(epoch == CosmosAccountStore.epoch())
                            MmkvManager.encodeSubscription(item.guid, item.subscription)
                        }
                        val result = AngConfigManager.updateConfigViaSub(item, true)
                        // Zero successful updates or zero configs count as failure. Only an entry
                        // created here is removed, and only while the epoch is unchanged.
                        if (result.successCount == 0 || result.configCount == 0) {
                            if (existing == null) CosmosAccountStore.locked {
                                if (epoch == CosmosAccountStore.epoch()) MmkvManager.removeSubscription(item.guid)
                            }
                            // A present error code is turned into its device-access message;
                            // otherwise the generic subscription message is used.
                            throw CosmosAuthException(result.errorCode?.let { CosmosDeviceAccessException(it).message }
                                ?: "Не удалось загрузить подписку. Проверьте ссылку и интернет. Если срок истёк, войдите по почте и паролю.")
                        }
                        // Stops here if the coroutine was cancelled, before anything is committed.
                        currentCoroutineContext().ensureActive()
                        CosmosAccountStore.locked {
                            // The commit needs the same epoch and no active VPN services. It
                            // clears the pending flag, selects the first server or an empty id,
                            // makes this subscription active and clears the account token.
                            check(epoch == CosmosAccountStore.epoch() && !CosmosVpnPresence.servicesActive())
                            val stored = MmkvManager.decodeSubscription(item.guid) ?: throw IllegalStateException("Account changed")
                            stored.cosmosLoginPending = false
                            MmkvManager.encodeSubscription(item.guid, stored)
                            MmkvManager.setSelectServer(MmkvManager.decodeServerList(item.guid).firstOrNull().orEmpty())
                            MmkvManager.encodeSettings(CosmosAccountStore.ACTIVE_SUB, item.guid)
                            MmkvManager.encodeSettings(CosmosAccountStore.ACCOUNT_TOKEN, "")
                        }
                        ""
                    }
                }
            }
            // Error is set before busy is cleared; a successful link login yields an empty notice.
            error.value = result.exceptionOrNull()?.let {
                (it as? CosmosAuthException)?.userMessage ?: "Не удалось войти. Повторите попытку."
            } ?: ""
            busy.value = false
            result.onSuccess { saved.notice = it; completed.value = true }
        }
    }
}
