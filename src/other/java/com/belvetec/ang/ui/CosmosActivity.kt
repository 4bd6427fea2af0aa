package com.belvetec.ang.ui

import android.os.Bundle
import android.os.SystemClock
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.util.CosmosAutoPick
import com.belvetec.ang.util.CosmosDevices
import com.belvetec.ang.util.CosmosFavorites
import com.belvetec.ang.util.CosmosServerPresentation
import com.belvetec.ang.viewmodel.MainViewModel
import kotlinx.coroutines.Job

class CosmosActivity : HelperBaseActivity() {
    companion object {
        private const val STATE_LOGIN_OPEN = "cosmos_login_open"
        private const val STATE_ACTIVE_TAB = "cosmos_tab"
    }

    private val mainModel by viewModels<MainViewModel>()
    private val importState by viewModels<CosmosImportState>()
    private val logoutState by viewModels<CosmosLogoutState>()
    private val accountState by viewModels<CosmosAccountRefreshState>()
    private val trialState by viewModels<CosmosTrialState>()
    private val updates by viewModels<CosmosUpdateState>()
    private val serverSwitch by viewModels<CosmosServerSwitchState>()
    private val giveawayState by viewModels<CosmosGiveawayHomeState>()
    private lateinit var home: CosmosHomeView
    private var giveawayRefreshJob: Job? = null
    private var accessRefreshJob: Job? = null
    private var serviceStateTimeout: Job? = null
    private var giveawayLoadedAt = 0L
    private var giveawayIdentity = ""
    private var devicesIdentity = ""
    private var devicesSnapshot: CosmosDevices? = null
    private var devicesJob: Job? = null
    private var devicesLoadedAt = 0L
    private var devicesStatusStale = false
    private var devicesSummary = "Загрузка устройств…"
    private var listening = false
    private var observedSwitchBusy = false
    private var loginOpening = false
    private var changingConnection = false
    private var awaitingVpnPermission = false
    private var browseSelection = ""
    private var feedbackMessage = ""
    private val summaries = mutableMapOf<String, CosmosServerPresentation.Summary>()
    private val favoriteFingerprints = mutableMapOf<String, String>()
    private val favorites by lazy { CosmosFavorites(this) }
    private var connectionTransition = CosmosConnectionTransition()

    private val backgroundColor: Int
        get() = CosmosTheme.palette(this).background

    private val panelColor: Int
        get() = CosmosTheme.palette(this).panel

    private val textColor: Int
        get() = CosmosTheme.palette(this).ink

    private val mutedColor: Int
        get() = CosmosTheme.palette(this).muted

    private val accentColor: Int
        get() = CosmosTheme.palette(this).accent

    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        loginOpening = false
        loadSubscription()
        // With neither a subscription nor a stored account after login, the screen closes.
        if (currentSubscription() == null && !CosmosAccountStore.hasAccount()) finish()
        else {
            // Cached summaries and fingerprints are dropped because they may belong to the
            // previous account.
            summaries.clear()
            favoriteFingerprints.clear()
            home.showTab(0)
            showFeedback(result.data?.getStringExtra("cosmos_notice").orEmpty())
        }
    }

    // Fingerprints are cached per server guid; custom profiles include their raw config.
    private fun favoriteKey(cache: ServersCache): String =
        favoriteFingerprints.getOrPut(cache.guid) {
            CosmosFavorites.fingerprint(
                cache.profile,
                if (cache.profile.configType == EConfigType.CUSTOM) MmkvManager.decodeServerRaw(cache.guid)
                else null
            )
        }

    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        awaitingVpnPermission = false
        if (result.resultCode == RESULT_OK) startVpn()
        else {
            // A refused consent drops the pending connection so the screen is no longer busy.
            connectionTransition.clear()
            changingConnection = false
            showFeedback("Разрешение не выдано. Для подключения разрешите создание VPN.")
            refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the theme is in place before any view is created.
        CosmosTheme.apply(this)
        super.onCreate(savedInstanceState)
        loginOpening = savedInstanceState?.getBoolean(STATE_LOGIN_OPEN) == true
        changingConnection = savedInstanceState?.getBoolean("cosmos_changing_vpn") == true
        awaitingVpnPermission =
            savedInstanceState?.getBoolean("cosmos_awaiting_vpn_permission") == true
        browseSelection = savedInstanceState?.getString("cosmos_browse_server").orEmpty()
        connectionTransition = CosmosConnectionTransition(
            savedInstanceState?.getString("cosmos_connection_phase"),
            if (mainModel.isRunning.value == null || savedInstanceState == null) 0
                else savedInstanceState.getInt("cosmos_connection_counter"),
            savedInstanceState?.getLong("cosmos_connection_deadline") ?: 0L
        )
        // While the VPN consent result is pending, stay in the permission phase.
        if (awaitingVpnPermission) connectionTransition.permission()
        else connectionTransition.observe(
            mainModel.connectionEventCounter,
            mainModel.lastConnectionEvent
        )
        // Recomputed from the restored transition and the switch view model, so the restored flag
        // alone never decides it.
        changingConnection = connectionTransition.busy || serverSwitch.busy.value == true
        supportActionBar?.hide()
        CosmosTheme.applySystemBars(this)

        createContent()
        home.showTab(
            if (intent.getBooleanExtra("show_servers", false)) 1
            else savedInstanceState?.getInt(STATE_ACTIVE_TAB) ?: 0
        )
        // Removed so that recreating the activity with the same intent does not force the servers
        // tab again.
        intent.removeExtra("show_servers")
        mainModel.isRunning.observe(this) { running ->
            if (running == false) stopServiceForegroundIfInteractive()
            val changed = connectionTransition.observe(
                mainModel.connectionEventCounter,
                mainModel.lastConnectionEvent
            )
            updateConnectionWait()
            // Any running-state update ends the wait for the VPN consent result.
            awaitingVpnPermission = false
            // While the transition has changed or still waits for the service, the flag and the
            // screen are left as they are until a later update.
            if (!changed && !connectionTransition.waitingForService)
                changingConnection = connectionTransition.busy || serverSwitch.busy.value == true
            if (!changed && !connectionTransition.waitingForService) refresh()
        }
        serverSwitch.busy.observe(this) { _ -> updateConnectionWait() }
        serverSwitch.message.observe(this) { showFeedback(it) }
        mainModel.updateListAction.observe(this) { index ->
            if (index == -1) refresh() else home.bindServersAt(index)
        }
        mainModel.testsRunning.observe(this) { busy ->
            if (!busy) refresh() else home.setTestingServers(true)
        }
        mainModel.autoSelecting.observe(this) { selecting ->
            if (!selecting) refresh()
        }
        mainModel.connectionRecovery.observe(this) { showFeedback(it) }
        updates.report.observe(this) { report -> home.setUpdateReport(report) }
        giveawayState.screen.observe(this) { screen ->
            giveawayIdentity = screen.identity()
            // A loading screen records 0, so it never counts as loaded.
            giveawayLoadedAt = if (screen.loading) 0L else SystemClock.elapsedRealtime()
            home.setGiveawayScreen(screen)
        }
        mainModel.autoSelection.observe(this) { result ->
            if (result is CosmosAutoPick.Result.Selected) {
                // The previous selection is fetched before the new guid is stored. Without one,
                // NO_POSITION (-1) is posted, which the list observer treats as a full refresh.
                val old = CosmosLastSelection.remember(this, result.guid)
                mainModel.updateListAction.postValue(
                    old?.let { CosmosAutoPick.selectionUpdateIndex(listOf(it, result.guid), result.guid) }
                        ?: RecyclerView.NO_POSITION
                )
            } else if (result !is CosmosAutoPick.Result.Pending) {
                refresh()
            }
        }
        mainModel.currentPingBusy.observe(this) { refresh() }
        mainModel.currentPingResult.observe(this) { showFeedback(it) }
        mainModel.updateTestResultAction.observe(this) { guid ->
            val index = when (guid) {
                // Sentinels: -1 refreshes the screen and -2 clears the rows first. An unknown guid
                // also gives a negative position and takes the clearing path.
                MainViewModel.CONFIG_TEST_REFRESH -> -1
                MainViewModel.CONFIG_TEST_CLEAR -> -2
                else -> mainModel.getPosition(guid)
            }
            when {
                index == -1 -> refresh()
                // On the servers tab, rows are always rebuilt instead of rebinding a single
                // position.
                index == -2 || index < 0 || home.currentTab == 1 -> {
                    home.clearServerRows()
                    refresh()
                }
                else -> home.bindServersAt(index)
            }
        }
        importState.message.observe(this) { message ->
            refresh()
            showFeedback(message)
        }
        importState.busy.observe(this) { busy ->
            if (!busy) {
                loadSubscription()
                refresh()
            }
        }
        logoutState.busy.observe(this) { refresh() }
        accountState.message.observe(this) { showFeedback(it) }
        accountState.busy.observe(this) { busy ->
            if (!busy) refreshGiveawayStatus(force = true)
        }
        trialState.message.observe(this) { showFeedback(it) }
        trialState.presentation.observe(this) { presentation ->
            if (presentation != null) {
                // Consumed before prompting so a redelivered value does not open the plan prompt
                // twice.
                trialState.consume()
                promptTrialPlan(presentation)
            }
        }
        mainModel.stoppedConfirmation.observe(this) {
            showFeedback(getString(it))
            refresh()
        }
        logoutState.error.observe(this) { showFeedback(it) }
        logoutState.completed.observe(this) {
            // Marked as opening before the login screen starts, and this activity finishes right
            // away.
            loginOpening = true
            CosmosLoginActivity.start(this, loginLauncher)
            finish()
        }
        // The broadcast listener starts only while isRunning has no value, so a view model that
        // already has a state is not registered again.
        if (mainModel.isRunning.value == null) mainModel.startListenBroadcast()
        listening = true
        mainModel.initAssets(assets)
        SubscriptionUpdater.sync()
        loadSubscription()
        // A transition restored while waiting for the service restarts its wait here.
        if (connectionTransition.waitingForService) awaitServiceState()
    }

}
