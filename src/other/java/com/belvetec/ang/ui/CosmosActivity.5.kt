package com.belvetec.ang.ui

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosDevices
import com.belvetec.ang.util.CosmosGiveaways
import com.belvetec.ang.util.CosmosRecentServers
import com.belvetec.ang.util.CosmosServerPresentation
import com.belvetec.ang.util.CosmosSubscriptionExpiry
import com.belvetec.ang.util.CosmosSubscriptionReminders
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Job

class CosmosActivity : HelperBaseActivity() {
    private var changingConnection = false
    private var devicesJob: Job? = null
    private var devicesSnapshot: CosmosDevices? = null
    private lateinit var home: CosmosHomeView
    private var loginOpening = false
    private var browseSelection: String? = null
    private val loginLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Cleared whatever the result, so the login screen can be opened again.
            loginOpening = false
        }
    private var devicesSummary = ""
    private var giveawayIdentity: String? = null
    private var devicesIdentity: String? = null
    private var feedbackMessage = ""
    private val summaries = mutableMapOf<String, CosmosServerPresentation.Summary>()

    private fun refresh() {
        CosmosSubscriptionReminders.synchronize(applicationContext)
        // Reminders are synced even when the view is not built yet. Rendering needs the view.
        if (!::home.isInitialized) return
        val feed = currentSubscription()
        val access = currentAccess()
        // Without a subscription no servers are listed, even if the cache still holds some.
        val servers = if (feed == null) emptyList() else mainModel.serversCache.toList()
        // Keep the browsed server only while it is still listed, otherwise fall back to the stored selection.
        var selection = browseSelection?.takeIf { selected ->
            servers.any { it.guid == selected }
        } ?: MmkvManager.getSelectServer().orEmpty()
        // Auto-picks the first server only while disconnected and no import is running, so a live
        // connection or a half-finished import is never redirected. The pick is persisted.
        if (!vpnRunning() && importState.busy.value != true &&
            servers.isNotEmpty() && servers.none { it.guid == selection }
        ) {
            selection = servers.first().guid
            MmkvManager.setSelectServer(selection)
        }
        browseSelection = selection
        val sortByDelay = MmkvManager.decodeSettingsBool("cosmos_sort_delay", false)
        val items = servers.map { entry ->
            val summary = summaries.getOrPut(entry.guid) {
                CosmosServerPresentation.describe(
                    entry.profile,
                    if (entry.profile.configType == EConfigType.CUSTOM) {
                        MmkvManager.decodeServerRaw(entry.guid)
                    } else {
                        null
                    }
                )
            }
            CosmosServerRow(
                guid = entry.guid,
                title = summary.title,
                flag = summary.flag,
                detail = summary.detail,
                delayMillis = MmkvManager.decodeServerAffiliationInfo(entry.guid)
                    ?.testDelayMillis ?: 0L,
                favorite = favorites.contains(entry.profile.subscriptionId, favoriteKey(entry))
            )
        }.let { rows ->
            if (sortByDelay) rows.sortedBy {
                // Servers with no measured delay (0) sort after every tested one. `sortedBy` is
                // stable, so ties keep feed order.
                it.delayMillis.takeIf { delay -> delay > 0 } ?: Long.MAX_VALUE
            } else rows
        }
        // A missing or zero update time yields an empty label.
        val updated = feed?.subscription?.lastUpdated?.takeIf { it > 0 }?.let { millis ->
            "Обновлено " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(Date(millis))
        }.orEmpty()
        home.render(
            CosmosScreenState(
                "0.16.8",
                vpnRunning(),
                changingConnection,
                importState.busy.value == true ||
                        logoutState.busy.value == true ||
                        accountState.busy.value == true ||
                        trialState.presentation.value?.busy == true,
                mainModel.testsRunning.value == true,
                mainModel.autoSelecting.value == true,
                feed?.subscription?.remarks.orEmpty(),
                updated,
                selection,
                feedbackMessage,
                feed?.subscription?.autoUpdate == true,
                sortByDelay,
                mainModel.connectionRecovery.value.orEmpty(),
                MmkvManager.decodeSettingsBool("cosmos_auto_reconnect", true),
                updates.report.value?.takeIf { it.available }
                    ?.release?.versionName.orEmpty(),
                feed?.let { cache ->
                    CosmosSubscriptionExpiry.describe(
                        devicesSnapshot?.takeIf {
                            // The device snapshot's expiry is used only when it was fetched for
                            // the current device identity. Otherwise the subscription's own expiry
                            // applies.
                            deviceIdentity()?.first == devicesIdentity
                        }?.access?.expireSeconds ?: cache.subscription.cosmosExpireSeconds
                    )
                }.orEmpty(),
                mainModel.currentPingBusy.value == true,
                mainModel.currentPingResult.value.orEmpty(),
                items,
                feed == null && CosmosAccountStore.hasAccount(),
                trialState.presentation.value ?: CosmosTrialPresentation(),
                devicesSummary,
                devicesJob?.isActive == true,
                if (vpnRunning()) mainModel.activeServerId else "",
                CosmosRecentServers.read(
                    this, mainModel.subscriptionId
                ).mapNotNull { key ->
                    servers.firstOrNull { favoriteKey(it) == key }?.guid
                },
                mainModel.testingServerIds,
                servers.associate {
                    it.guid to (MmkvManager.decodeServerAffiliationInfo(it.guid)
                        ?.checkedAt ?: 0L)
                },
                access,
                giveawayState.screen.value
                    ?.takeIf { giveawayIdentity == giveawayScope() }
                    ?.items?.let { CosmosGiveaways.featured(it) },
                giveawayState.screen.value?.busy == true,
                giveawayState.screen.value?.error == true,
            )
        )
    }

    private fun showFeedback(message: String) {
        feedbackMessage = message
        refresh()
    }

    /**
     * `ignorePing` lets a caller proceed while latency tests are running.
     */
    private fun editingAllowed(ignorePing: Boolean = false) =
        !vpnRunning() && !changingConnection &&
                importState.busy.value != true && (ignorePing || mainModel.testsRunning.value != true) &&
                logoutState.busy.value != true && accountState.busy.value != true &&
                trialState.presentation.value?.busy != true

    private fun openLogin() {
        if (loginOpening || logoutState.busy.value == true) return
        // Set before launching, so a second tap cannot start a second login screen.
        loginOpening = true
        loginLauncher.launch(Intent(this, CosmosLoginActivity::class.java))
    }

    private fun showImportDialog() {
        if (!editingAllowed()) {
            showFeedback("Сначала отключите соединение и дождитесь завершения операции.")
            return
        }
        openLogin()
    }

    private fun selectServer(id: String) {
        // Running tests do not block selection here. They are cancelled below instead.
        if (changingConnection || importState.busy.value == true ||
            accountState.busy.value == true ||
            logoutState.busy.value == true ||
            trialState.presentation.value?.busy == true
        ) {
            showFeedback("Дождитесь завершения текущей операции.")
            return
        }
        // Ids not in the current server list are ignored without feedback.
        if (mainModel.serversCache.any { it.guid == id }) {
            interruptPingForConnection()
            browseSelection = id
            // While connected, the stored selection stays on the active server. The browsed one is
            // only highlighted until the user switches.
            if (!vpnRunning()) MmkvManager.setSelectServer(id)
            if (vpnRunning() && id != mainModel.activeServerId) {
                showFeedback("Сервер выбран. Нажмите «Переключиться», когда будете готовы.")
            } else {
                showFeedback("")
            }
        }
    }

    private fun interruptPingForConnection() {
        if (mainModel.testsRunning.value == true) {
            mainModel.cancelCosmosTests()
            // Only the field is cleared here. The screen updates on the caller's next refresh.
            feedbackMessage = ""
        }
    }

}
