package com.belvetec.ang.ui

import android.content.Intent
import android.content.res.Configuration
import android.os.SystemClock
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosDevices
import com.belvetec.ang.util.CosmosPaymentAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CosmosActivity : HelperBaseActivity() {
    private var giveawayRefreshJob: Job? = null

    private var accessRefreshJob: Job? = null
    private var devicesJob: Job? = null
    private var feedbackMessage: String? = null
    private var devicesIdentity: String? = null
    private var giveawayIdentity: String? = null
    private var giveawayLoadedAt = 0L
    private var devicesLoadedAt = 0L
    private var devicesSummary: String? = null
    private var devicesStatusStale = false
    private var devicesSnapshot: CosmosDevices? = null

    private fun loadSubscription() {
        // Use the saved id only if its subscription exists and is not waiting for login. Otherwise
        // a signed-in account gets an empty id, and without one the first usable subscription with
        // a valid URL is taken.
        val subscriptionId = MmkvManager.decodeSettingsString("cosmos_subscription_id").orEmpty()
            .takeIf { MmkvManager.decodeSubscription(it)?.cosmosLoginPending == false }
            ?: if (CosmosAccountStore.hasAccount()) {
                ""
            } else {
                MmkvManager.decodeSubscriptions()
                    .firstOrNull {
                        !it.subscription.cosmosLoginPending &&
                            validSubscriptionUrl(it.subscription.url) != null
                    }?.guid.orEmpty()
            }
        mainModel.subscriptionIdChanged(subscriptionId)
        refreshDevices()
        refreshGiveaways()
    }

    /**
     * A configuration change keeps auto-selection running. A real stop cancels it and leaves a
     * message for the next screen.
     */
    override fun onStop() {
        if (!isChangingConfigurations && (mainModel.autoSelecting.value == true ||
                mainModel.autoSelection.value != null)) {
            mainModel.cancelCosmosTests()
            feedbackMessage = "Автовыбор остановлен. Нажмите кнопку, чтобы попробовать снова."
        }
        super.onStop()
    }

    fun autoPickScope(): String {
        return CosmosAccountStore.epoch() + "|" + mainModel.subscriptionId
    }

    override fun onPause() {
        accessRefreshJob?.cancel()
        accessRefreshJob = null
        giveawayRefreshJob?.cancel()
        giveawayRefreshJob = null
        super.onPause()
    }

    private fun giveawayScope(): String {
        val epoch = CosmosAccountStore.epoch()
        val token = CosmosAccountStore.token()
        val subscriptionId = mainModel.subscriptionId
        val url = currentSubscription()?.subscription?.url
        return "$epoch|$token|$subscriptionId|${url.orEmpty()}"
    }

    private fun refreshGiveaways(force: Boolean = false) {
        val scope = giveawayScope()
        // A new account, token, subscription or URL resets the throttle and rebinds the state.
        // This keeps giveaways from one scope from showing under another.
        if (scope != giveawayIdentity) {
            giveawayIdentity = scope
            giveawayLoadedAt = 0L
            giveawayState.bind(scope)
        }
        val now = SystemClock.elapsedRealtime()
        if (giveawayState.screen.value?.busy == true) return
        // This is a 30 s throttle on the monotonic clock. The timestamp is set before loading, so
        // a failed load is also not retried within 30 s unless forced.
        if (!force && giveawayLoadedAt > 0L && now - giveawayLoadedAt < 30_000L) return
        giveawayLoadedAt = now
        val epoch = CosmosAccountStore.epoch()
        val token = CosmosAccountStore.token()
        val subscriptionId = mainModel.subscriptionId
        val url = currentSubscription()?.subscription?.url
        // The result is only applied while account and subscription are still the ones it was requested for
        (giveawayState as CosmosGiveawaysState).load(CosmosPaymentAuth.forSubscription(token, url)) {
            epoch == CosmosAccountStore.epoch() &&
                token == CosmosAccountStore.token() &&
                mainModel.subscriptionId == subscriptionId &&
                MmkvManager.decodeSubscription(subscriptionId)?.url == url
        }
    }

    private fun currentAccess(): CosmosAccessPresentation {
        val identity = deviceIdentity()
        // The snapshot only counts for the identity it was loaded for. While signed out, the
        // identity is null and the stored value is "", so nothing matches.
        val devices = devicesSnapshot.takeIf { identity?.first == devicesIdentity }
        return CosmosAccessPresentation.from(
            access = devices?.access,
            cosmosExpireSeconds = currentSubscription()?.subscription?.cosmosExpireSeconds,
            devicesUsed = devices?.devicesUsed,
            deviceLimit = devices?.deviceLimit,
            unlimited = devices?.unlimited == true
        ).let {
            // The stale note is added only when there is a title to attach it to.
            if (!devicesStatusStale || it.title.isEmpty()) it else it.copy(
                message = it.message + "\n\nНе удалось обновить статус. Показаны последние полученные данные.",
                shortMessage = it.shortMessage + "\nНе удалось обновить статус. Данные могут быть устаревшими."
            )
        }
    }

    private fun accessAllowsConnection(): Boolean {
        val access = currentAccess()
        if (!access.blocked) return true
        showFeedback(access.title)
        when {
            access.deviceIssue -> openDevices()
            access.expired -> openRenewal()
            else -> openCabinet()
        }
        return false
    }

    private fun openDevices(initialAction: String? = null) {
        startActivity(Intent(this, CosmosDevicesActivity::class.java)
            .putExtra("subscription_id", currentSubscription()?.guid.orEmpty())
            .putExtra("initial_action", initialAction))
    }

    private fun openAccessOptions() {
        val access = currentAccess()
        if (!access.deviceIssue) {
            if (access.expired) openRenewal() else openCabinet()
            return
        }
        // Television UI mode gets a plain dialog. Elsewhere a bottom sheet is used, expanded on
        // show so all options appear without dragging.
        val dialog = if (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) {
            AlertDialog.Builder(this).create()
        } else {
            BottomSheetDialog(this)
        }
        val content = CosmosAccessOptionsView(this, access) { action ->
            dialog.dismiss()
            if (action != "close") handleAction(action)
        }
        when (dialog) {
            is AlertDialog -> dialog.setView(content)
            is BottomSheetDialog -> dialog.setContentView(content)
        }
        dialog.setOnShowListener {
            if (dialog is BottomSheetDialog) {
                dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        dialog.show()
    }

    private fun deviceIdentity(): Pair<String, CosmosPaymentAuth>? {
        val token = CosmosAccountStore.token().ifBlank { null }
        val url = currentSubscription()?.subscription?.url
        val auth = CosmosPaymentAuth.forSubscription(token, url) ?: return null
        // The epoch prefix makes a new sign-in with the same credentials a different identity,
        // which forces a reload.
        return (CosmosAccountStore.epoch() + "|" + auth.identity()) to auth
    }

    private fun refreshDevices(force: Boolean = false) {
        val identity = deviceIdentity()
        if (identity == null) {
            devicesJob?.cancel()
            devicesJob = null
            devicesIdentity = ""
            devicesLoadedAt = 0L
            devicesSnapshot = null
            devicesStatusStale = false
            devicesSummary = "Войдите, чтобы посмотреть устройства"
            return
        }
        val sameIdentity = devicesIdentity == identity.first
        // This is a 60 s cache per identity. A reset sets the timestamp to 0, so the next call
        // always loads.
        if (sameIdentity && !force && System.currentTimeMillis() - devicesLoadedAt < 60_000L) return
        // A load already running for the same identity is reused instead of restarted.
        if (sameIdentity && !force && devicesJob?.isActive == true) return
        devicesJob?.cancel()
        devicesIdentity = identity.first
        // For the same identity, the previous snapshot stays visible while reloading.
        if (!sameIdentity) {
            devicesSummary = "Загрузка устройств…"
            devicesSnapshot = null
            devicesStatusStale = false
        }
        devicesJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { CosmosDeviceRepository.load(identity.second) }
            // Drop the result if the account or subscription changed meanwhile
            if (deviceIdentity()?.first != identity.first) return@launch
            // This is read before the snapshot changes, so the check below can see blocked turn
            // into unblocked.
            val wasBlocked = currentAccess().blocked
            val devices = result.getOrNull()
            // A failed load keeps the last good snapshot and marks it stale.
            if (devices != null) devicesSnapshot = devices
            devicesStatusStale = result.isFailure
            devicesSummary = devices?.summary
                ?: "Не удалось обновить устройства — нажмите для проверки"
            devicesLoadedAt = System.currentTimeMillis()
            devicesJob = null
            refresh()
            // This runs only on a successful load that lifts a block, and only when editing is
            // allowed.
            if (result.isSuccess && wasBlocked && !currentAccess().blocked && editingAllowed()) {
                currentSubscription()?.let { importState.update(it, false) }
            }
        }
    }

    private fun currentSubscription(): SubscriptionCache? {
        // A blank id means no subscription is selected.
        val id = mainModel.subscriptionId.takeIf(String::isNotBlank) ?: return null
        return MmkvManager.decodeSubscription(id)?.let { SubscriptionCache(id, it) }
    }

}
