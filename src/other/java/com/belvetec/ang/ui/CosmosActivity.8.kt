/*
 * Runs the main Cosmos screen. It first checks the stored account: with no account it opens
 * activation, and with an unactivated account it opens the cabinet and then activation. Otherwise
 * it builds the home view and routes its actions. LiveData from the subscription list state, the
 * main view model and the trial state keep the home view and the trial subscription up to date.
 * Connection start and stop both go through a CosmosConnectionTransition that must begin before
 * any service call, while a coroutine job holds the pending service-state timeout until the
 * running flag reports a change or the activity is destroyed.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.CosmosDeviceResetStore
import com.belvetec.ang.handler.MigrateManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.service.QSTileService
import com.belvetec.ang.util.CosmosRoutingPolicy
import com.belvetec.ang.util.CosmosSubscriptionLink
import com.belvetec.ang.util.CosmosTelemetry
import com.belvetec.ang.util.CosmosVpnPresence
import com.belvetec.ang.util.Utils
import com.belvetec.ang.viewmodel.MainViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class CosmosActivity : HelperBaseActivity() {
    companion object {
        private const val EXTRA_SUBSCRIPTION_ID = "subscription_id"
        private const val EXTRA_PURCHASE_KIND = "purchase_kind"
        private const val EXTRA_OPEN_MESSAGES = "messages"
        private const val EXTRA_OPEN_INSTRUCTION = "instruction"
    }

    val mainModel: MainViewModel by viewModels()
    private val trialState by lazy {
        CosmosTrialState(this)
    }
    private val subscriptionViewModel by lazy {
        subscriptionListState(this)
    }
    private val trafficViewModel by lazy {
        CosmosTrafficViewModel(application)
    }
    /**
     * The launcher is registered as a property initialiser, before the activity is started, as the
     * activity result API requires. The subscription list reloads only when the launched screen
     * returns RESULT_OK.
     */
    private val userImportLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) subscriptionViewModel.reload()
        }
    /**
     * Assigned only after both account checks pass in onCreate, so the early-return paths leave it
     * uninitialised.
     */
    private lateinit var home: CosmosHomeView
    lateinit var connectionTransition: CosmosConnectionTransition
    private var serviceStateTimeout: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CosmosAccountStore.load(this)
        // The transition is seeded with the current running value, so a recreated activity starts
        // from the real service state rather than assuming it is stopped.
        connectionTransition = CosmosConnectionTransition(mainModel.isRunning.value == true)
        trialState.attach(mainModel)
        if (!CosmosAccountStore.hasAccount()) {
            // The incoming data string is forwarded here, so a link that opened the app reaches
            // activation when there is no account yet.
            openActivation(intent?.dataString, clearTask = true)
            return
        }
        if (!CosmosAccountStore.isActivated(this)) {
            // The cabinet is opened before activation, and activation is launched with clearTask
            // set.
            openCabinet()
            openActivation(null, clearTask = true)
            return
        }
        // Migration runs only for an activated account, and before the home view is built.
        MigrateManager.migrateServer()
        home = CosmosHomeView(
            context = this,
            activity = this,
            onAction = { action ->
                when (action) {
                    CosmosHomeAction.Connect -> toggleConnection()
                    CosmosHomeAction.AddConfig -> showImportDialog()
                    CosmosHomeAction.Renew -> openRenewal()
                    CosmosHomeAction.Cabinet -> openCabinet()
                    CosmosHomeAction.AppSettings -> selectTab(2)
                    CosmosHomeAction.AppStatistics -> showTelemetrySettings()
                    CosmosHomeAction.About -> showAbout()
                }
            },
            onActivateTrial = ::showTrialDialog,
            onConnectionAction = ::startV2Ray,
            onImportSelectedConfig = ::finish
        )
        setContentView(home.root)
        subscriptionViewModel.start()
        subscriptionViewModel.catalog.observe(this) { catalog ->
            home.setSubscriptions(catalog?.subscriptions.orEmpty())
            trialState.setSubscription(currentSubscription())
        }
        subscriptionViewModel.prepared.observe(this) { prepared ->
            trialState.setSubscription(prepared?.items?.firstOrNull()?.subscriptionId)
        }
        mainModel.subscriptionsCache.forEach { item ->
            MmkvManager.syncSubscriptionName(item.subscription.id, item.subscription.remarks)
        }
        // A transition that was already active at creation resumes waiting for the service state.
        if (connectionTransition.active) awaitServiceState()
        mainModel.subscriptionsUpdateResult.observe(this) { result ->
            QSTileService.requestListeningState(applicationContext)
            // A reached device limit shows its dialog instead of the feedback, and a null result
            // shows nothing.
            if (result?.deviceLimitReached == true) showDeviceLimitDialog()
            else if (result != null) showFeedback(result.feedback)
        }
        mainModel.isRunning.observe(this) { running ->
            CosmosTelemetry.onForeground(applicationContext)
            home.setRunning(running)
            if (running) {
                home.showTab(0)
            }
            // The pending timeout is cancelled only when the transition records a change for the
            // last issued running value; the service already runs, so it is not started again.
            if (running && connectionTransition.changed(mainModel.isRunning.lastIssuedValue())) {
                serviceStateTimeout?.cancel()
                serviceStateTimeout = null
            }
        }
        mainModel.startListenBroadcast()
        intent?.let(::handleIntent)
        // The timeout coroutine starts only when a transition is active and the VPN is not
        // running. It runs in lifecycleScope, so it ends with the activity.
        if (connectionTransition.active && !vpnRunning()) lifecycleScope.launch {
            awaitServiceStateTimeout(CosmosConnectionTransition.STATE_TIMEOUT, this@CosmosActivity)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.let(::handleIntent)
    }

    override fun onResume() {
        super.onResume()
        CosmosTelemetry.onForeground(applicationContext)
        // The account checks are repeated on each resume, and only a fully activated account
        // restarts the subscription state and refreshes the trial.
        if (!CosmosAccountStore.hasAccount()) {
            openActivation(null, clearTask = true)
        } else if (!CosmosAccountStore.isActivated(this)) {
            openCabinet()
            openActivation(null, clearTask = true)
        } else {
            subscriptionViewModel.start()
            trialState.refresh()
            if (connectionTransition.active) awaitServiceState()
        }
    }

    override fun onDestroy() {
        // The timeout job is cancelled before super so that it cannot fire against a destroyed
        // activity.
        serviceStateTimeout?.cancel()
        CosmosDeviceResetStore.clear()
        super.onDestroy()
    }

    override fun startV2Ray() {
        // SystemClock.elapsedRealtime is monotonic, so the start time is not affected by
        // wall-clock changes. When begin refuses, the method returns without touching the UI.
        if (!connectionTransition.begin(SystemClock.elapsedRealtime())) return
        // Passing null shows the in-between state while the outcome is unknown.
        home.setRunning(null)
        serviceStateTimeout?.cancel()
        if (!editingAllowed()) {
            showFeedback("Дождитесь конца категорий и обновления")
            // In this branch the transition is left pending and watched by awaitServiceState
            // instead of being aborted.
            awaitServiceState()
            return
        }
        // Each way out of the dialog aborts the transition: the positive button after opening
        // settings, the negative button directly, and dismissal only if it is still pending, so an
        // abort from a button is not repeated.
        if (!Settings.canDrawOverlays(this)) {
            AlertDialog.Builder(this).setMessage(R.string.msg_need_request_overlay_permission)
                .setPositiveButton(R.string.menu_item_setting) { _, _ ->
                    runCatching {
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName")
                            )
                        )
                    }
                    connectionTransition.abort()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> connectionTransition.abort() }
                .setOnDismissListener {
                    if (connectionTransition.pending) connectionTransition.abort()
                }.show()
            return
        }
        if (!routingReady()) {
            connectionTransition.abort()
            return
        }
        (if (SettingsManager.isVpnMode()) Utils.prepareVpnService(this) else null)?.let {
            connectionTransition.awaitPermission()
            requestVpnPermission.launch(it)
            return
        }
        startVpnDone()
    }

    override fun stopService() {
        // When editing is blocked or begin refuses, only feedback is shown, and the service state
        // is awaited only if a transition is already pending.
        if (!editingAllowed() || !connectionTransition.begin(SystemClock.elapsedRealtime())) {
            showFeedback("Дождитесь конца категорий и обновления")
            if (connectionTransition.pending) awaitServiceState()
            return
        }
        home.setRunning(null)
        serviceStateTimeout?.cancel()
        V2RayServiceManager.stopVService(this)
        // After stopping the service this calls startV2Ray, so this path restarts the connection
        // rather than only stopping it.
        startV2Ray()
    }

    private fun startVpnDone() {
        V2RayServiceManager.startVService(this)
        // The wait for the service state is armed right after the start request, so the UI leaves
        // its in-between state when the running flag changes.
        awaitServiceState()
        showFeedback("Подключение Cosmos запущено")
    }

    private fun handleIntent(intent: Intent) {
        if (!CosmosAccountStore.hasAccount()) {
            openActivation(intent.dataString, clearTask = true)
            return
        }
        if (!CosmosAccountStore.isActivated(this)) {
            openCabinet()
            openActivation(null, clearTask = true)
            return
        }
        when {
            // When both extras are set, opening messages takes precedence over the instruction
            // screen.
            intent.getBooleanExtra(EXTRA_OPEN_MESSAGES, false) -> selectTab(1)

            intent.getBooleanExtra(EXTRA_OPEN_INSTRUCTION, false) -> openInformation(false)
        }
    }
}
