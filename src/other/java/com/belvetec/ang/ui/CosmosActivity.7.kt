package com.belvetec.ang.ui

import android.content.Intent
import android.net.VpnService
import android.os.SystemClock
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.enums.PermissionType
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosErrorReports
import com.belvetec.ang.util.CosmosServerPresentation
import com.belvetec.ang.util.CosmosSubscriptionLink
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Job

// This file is an excerpt of CosmosActivity. It holds the connection and VPN start/stop
// logic, the server and subscription dialogs, and the click handlers they create.
// Members declared in other parts and used here:
//   fun getMainModel(): MainViewModel
//   private fun getImportState(): CosmosImportState
//   private fun getLogoutState(): CosmosLogoutState
//   private fun getAccountState(): CosmosAccountRefreshState
//   private fun getTrialState(): CosmosTrialState
//   fun getServerSwitch(): CosmosServerSwitchState
//   private fun createContent()
//   private fun accessAllowsConnection(): Boolean
//   private fun refreshDevices(force: Boolean)
//   fun refresh()
//   fun showFeedback(message: String)
//   private fun showImportDialog()
//   fun selectServer(id: String)
//   private fun interruptPingForConnection()
//   private fun routingReady(): Boolean
//   private fun deviceResetPending(): Boolean
//   private fun openDeviceReset()
//   private fun awaitServiceState()
//   private fun vpnRunning(): Boolean
class CosmosActivity : HelperBaseActivity() {
    private lateinit var home: CosmosHomeView
    internal var awaitingVpnPermission = false
    internal var changingConnection = false
    private var serviceStateTimeout: Job? = null
    internal var browseSelection: String? = null
    private val summaries = mutableMapOf<String, CosmosServerPresentation.Summary>()
    private val favoriteFingerprints = mutableMapOf<String, String>()
    internal lateinit var connectionTransition: CosmosConnectionTransition
    private lateinit var vpnPermission: ActivityResultLauncher<Intent>

    private fun connectSelectedServer() {
        if (changingConnection || importState.busy.value == true || accountState.busy.value == true ||
            trialState.presentation.value?.busy == true) {
            return
        }
        if (deviceResetPending()) {
            openDeviceReset()
            return
        }
        // A selection that is no longer in the server list is treated as no selection.
        val id = browseSelection?.takeIf { selected ->
            mainModel.serversCache.any { item -> item.guid == selected }
        }
        // A running VPN on the active server may always be picked, even when access forbids new
        // connections, so the user can still disconnect.
        if (id == null || !((vpnRunning() && id == mainModel.activeServerId) || accessAllowsConnection())) {
            return
        }
        interruptPingForConnection()
        if (!vpnRunning()) {
            // Store the selection before starting so startVpn and the service use this server.
            MmkvManager.setSelectServer(id)
            toggleVpn()
            return
        }
        if (id == mainModel.activeServerId) {
            toggleVpn()
            return
        }
        if (routingReady()) {
            // Only a different server on a running VPN reaches here; if routing is not ready the
            // tap is silently dropped.
            serverSwitch.switch(CosmosAccountStore.epoch(), mainModel.subscriptionId, id, mainModel.stoppedConfirmation.value ?: 0)
        }
    }

    private fun showServerDetails(id: String) {
        val server = mainModel.serversCache.firstOrNull { item -> item.guid == id }?.profile ?: return
        val summary = CosmosServerPresentation.describe(
            server,
            if (server.configType == EConfigType.CUSTOM) MmkvManager.decodeServerRaw(id) else null
        )
        val details = MmkvManager.decodeServerAffiliationInfo(id)
        val ping = when {
            id in mainModel.testingServerIds -> "Проверяется…"
            // A delay of 0 means never tested and a negative delay means no response, so only
            // positive values are shown as milliseconds.
            details == null || details.testDelayMillis == 0L -> "Не проверен"
            details.testDelayMillis < 0L -> "Нет ответа"
            else -> "${details.testDelayMillis} мс"
        }
        // A checkedAt of 0 or less counts as never checked.
        val lastChecked = details?.checkedAt
            ?.takeIf { checkedAt -> checkedAt > 0L }
            ?.let { checkedAt ->
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(checkedAt))
            } ?: "ещё не было"
        val currentWarning = if (vpnRunning() && id != mainModel.activeServerId) {
            "\n\nДля проверки другого сервера сначала отключите VPN."
        } else {
            ""
        }
        AlertDialog.Builder(this)
            .setTitle("${summary.flag} ${summary.title}")
            .setMessage(
                "${summary.detail}\n\nПинг: $ping\nПоследняя проверка: $lastChecked$currentWarning"
            )
            .setNegativeButton("Закрыть", null)
            .setNeutralButton("Выбрать") { _, _ -> selectServer(id) }
            .setPositiveButton("Проверить пинг") { _, _ ->
                if (changingConnection || importState.busy.value == true || accountState.busy.value == true) {
                    return@setPositiveButton
                }
                // While the VPN runs, only the active server can be tested.
                if (vpnRunning()) {
                    if (id == mainModel.activeServerId) {
                        mainModel.testCurrentServerRealPing()
                    } else {
                        showFeedback("Для проверки другого сервера сначала отключите VPN.")
                    }
                } else {
                    mainModel.testAllRealPing(serverId = id)
                    showFeedback("Проверяем выбранный сервер. Можно выбрать сервер и подключиться, не дожидаясь результата.")
                }
            }
            .show()
    }

    private fun showSubscriptions() {
        // Subscriptions still waiting for login or with an invalid link are hidden; if none
        // remain, the import dialog opens instead.
        val subscriptions = MmkvManager.decodeSubscriptions()
            .filter { item ->
                !item.subscription.cosmosLoginPending && validSubscriptionUrl(item.subscription.url) != null
            }
        if (subscriptions.isEmpty()) {
            showImportDialog()
            return
        }
        // Labels get a 1-based suffix, e.g. "Home · 1", and the add entry is appended last, so its
        // index equals subscriptions.size.
        val options = subscriptions
            .mapIndexed { index, item -> "${item.subscription.remarks} · ${index + 1}" } + "Добавить подписку"
        AlertDialog.Builder(this)
            .setTitle("Мои подписки")
            .setItems(options.toTypedArray()) { _, index ->
                if (index == subscriptions.size) {
                    showImportDialog()
                } else {
                    MmkvManager.encodeSettings("cosmos_subscription_id", subscriptions[index].guid)
                    mainModel.subscriptionIdChanged(subscriptions[index].guid)
                    // These maps belong to the previous subscription and are cleared so its
                    // entries are not reused.
                    summaries.clear()
                    favoriteFingerprints.clear()
                    refreshDevices(true)
                    refresh()
                }
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    private fun validSubscriptionUrl(raw: String?) = CosmosSubscriptionLink.validate(raw)

    fun toggleVpn() {
        // Stopping is allowed even when access no longer allows connecting; only starting needs
        // it.
        if ((!vpnRunning() && !accessAllowsConnection()) || changingConnection || importState.busy.value == true ||
            logoutState.busy.value == true || accountState.busy.value == true ||
            trialState.presentation.value?.busy == true) {
            return
        }
        if (!vpnRunning() && deviceResetPending()) {
            openDeviceReset()
            return
        }
        interruptPingForConnection()
        // Drop any pending wait from an earlier transition so a stale timeout cannot fire during
        // this one.
        serviceStateTimeout?.cancel()
        serviceStateTimeout = null
        // Set before refresh so the screen shows the busy state, and so a second tap is rejected
        // by the guard above until the transition finishes.
        changingConnection = true
        refresh()
        if (vpnRunning()) {
            connectionTransition.stop(mainModel.connectionEventCounter, SystemClock.elapsedRealtime())
            CoreServiceManager.stopVService(this)
            awaitServiceState()
            return
        }

        try {
            MmkvManager.encodeSettings("pref_mode", "VPN")
            val intent = VpnService.prepare(this)
            // A null intent means VPN permission is already granted, so start at once; otherwise
            // the flow continues when the permission result arrives.
            if (intent == null) {
                startVpn()
                return
            }

            awaitingVpnPermission = true
            connectionTransition.permission()
            vpnPermission.launch(intent)
        } catch (e: Exception) {
            awaitingVpnPermission = false
            connectionTransition.clear()
            changingConnection = false
            showFeedback("Не удалось запросить VPN. Проверьте настройки устройства.")
            refresh()
        }
    }

    private fun startVpn() {
        // Each early exit below clears the transition and changingConnection set by toggleVpn, so
        // the screen does not stay busy.
        if (!accessAllowsConnection()) {
            connectionTransition.clear()
            changingConnection = false
            refresh()
            return
        }
        if (deviceResetPending()) {
            connectionTransition.clear()
            changingConnection = false
            openDeviceReset()
            refresh()
            return
        }
        if (!routingReady()) {
            connectionTransition.clear()
            changingConnection = false
            refresh()
            return
        }
        // The browsed server is stored only if it is still in the list; otherwise the previously
        // stored selection is used.
        browseSelection?.takeIf { selected ->
            mainModel.serversCache.any { item -> item.guid == selected }
        }?.let(MmkvManager::setSelectServer)
        val selected = MmkvManager.getSelectServer()
        if (selected.isNullOrBlank()) {
            connectionTransition.clear()
            changingConnection = false
            showFeedback("Сначала добавьте подписку и выберите сервер.")
            refresh()
            return
        }

        try {
            connectionTransition.start(mainModel.connectionEventCounter, SystemClock.elapsedRealtime())
            changingConnection = true
            CoreServiceManager.startVService(this)
            // Разрешение на уведомления запрашивается уже после запуска подключения.
            checkAndRequestPermission(PermissionType.POST_NOTIFICATIONS) {
            }
            awaitServiceState()
        } catch (e: Exception) {
            connectionTransition.clear()
            changingConnection = false
            CosmosErrorReports.report(applicationContext, "vpn_start_failed")
            showFeedback("Не удалось запустить VPN. Попробуйте другой сервер.")
            refresh()
        }
    }
}
