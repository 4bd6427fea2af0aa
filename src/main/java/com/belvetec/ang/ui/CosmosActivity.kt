/*
 * Main screen of the VPN client. It restores connection state across recreation, feeds many
 * view-model LiveData streams into one refresh() that builds a CosmosScreenState for
 * CosmosHomeView, and sends every user action string through handleAction. Connecting runs from
 * toggleVpn through the system VPN consent (vpnPermission) to startVpn and CoreServiceManager.
 * While that is in flight, connectionTransition and changingConnection track the phase and
 * awaitServiceState arms a timeout. Device access and giveaways are loaded under an identity
 * string built from account epoch, token and subscription, and a result is dropped if that
 * identity changed while it loaded. onResume starts the periodic refresh jobs and onPause cancels
 * them.
 */
package com.belvetec.ang.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.enums.PermissionType
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.CosmosDeviceResetStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.util.CosmosAutoPick
import com.belvetec.ang.util.CosmosDevices
import com.belvetec.ang.util.CosmosDevicesApi
import com.belvetec.ang.util.CosmosErrorReports
import com.belvetec.ang.util.CosmosFavorites
import com.belvetec.ang.util.CosmosGiveaways
import com.belvetec.ang.util.CosmosMessages
import com.belvetec.ang.util.CosmosPaymentAuth
import com.belvetec.ang.util.CosmosRecentServers
import com.belvetec.ang.util.CosmosReconnectStatus
import com.belvetec.ang.util.CosmosRemoteConfig
import com.belvetec.ang.util.CosmosRoutingPolicy
import com.belvetec.ang.util.CosmosServerPresentation
import com.belvetec.ang.util.CosmosSubscriptionExpiry
import com.belvetec.ang.util.CosmosSubscriptionLink
import com.belvetec.ang.util.CosmosSubscriptionReminders
import com.belvetec.ang.util.CosmosTelemetry
import com.belvetec.ang.util.CosmosUpdateNotifications
import com.belvetec.ang.util.CosmosVpnPresence
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.viewmodel.MainViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.DateFormat
import java.util.Date
import kotlin.comparisons.compareValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The busy flags of the import, logout, account, trial and switch states gate nearly every action;
 * editingAllowed, selectServer, toggleVpn and connectSelectedServer each check a slightly
 * different set of them, so a new operation has to be added to each check it should block.
 */
class CosmosActivity : HelperBaseActivity() {
    companion object {
        /**
         * Saved-state keys. Several other keys are written inline as string literals in
         * onSaveInstanceState and read back in onCreate, and the two spellings must stay
         * identical.
         */
        private const val STATE_LOGIN_OPEN = "cosmos_login_open"
        private const val STATE_ACTIVE_TAB = "cosmos_tab"
        /**
         * Action prefixes handled in handleAction: an action is "favorite:" or "server_details:"
         * followed by a server guid.
         */
        private const val FAVORITE_ACTION = "favorite"
        private const val SERVER_DETAILS_ACTION = "server_details"
        /**
         * Settings key for sorting the server list by measured delay; the "sort" action flips it
         * and refresh reads it.
         */
        private const val SORT_BY_DELAY = "cosmos_sort_delay"
        /**
         * Intent extra keys shared with the child screens started from here.
         */
        private const val EXTRA_SUBSCRIPTION_ID = "subscription_id"
        private const val EXTRA_PURCHASE_KIND = "purchase_kind"
        private const val EXTRA_OPEN_MESSAGES = "messages"
    }

    internal val mainModel by viewModels<MainViewModel>()
    private val importState by viewModels<CosmosImportState>()
    private val logoutState by viewModels<CosmosLogoutState>()
    private val accountState by viewModels<CosmosAccountRefreshState>()
    private val trialState by viewModels<CosmosTrialState>()
    private val updates by viewModels<CosmosUpdateState>()
    internal val serverSwitch by viewModels<CosmosServerSwitchState>()
    private val giveawayState by viewModels<CosmosGiveawayHomeState>()
    /**
     * Created in createContent during onCreate; refresh and onBackPressed check isInitialized and
     * do nothing with it until then.
     */
    private lateinit var home: CosmosHomeView
    /**
     * Repeating loops started in onResume and cancelled in onPause, so they run only between those
     * two callbacks.
     */
    private var giveawayRefreshJob: Job? = null
    private var accessRefreshJob: Job? = null
    /**
     * Pending timeout for a start or stop request; each new awaitServiceState replaces it, and it
     * is cancelled once the transition settles.
     */
    private var serviceStateTimeout: Job? = null
    /**
     * Elapsed-realtime stamp of the last giveaway load, used for the 30-second throttle; 0 means
     * nothing has been loaded for the current scope.
     */
    private var giveawayLoadedAt = 0L
    /**
     * giveawayScope() value the giveaway state is bound to; a mismatch means the shown items
     * belong to another account or subscription.
     */
    private var giveawayIdentity = ""
    /**
     * First part of deviceIdentity() for which devicesSnapshot was loaded; currentAccess ignores
     * the snapshot when this no longer matches.
     */
    private var devicesIdentity = ""
    private var devicesSnapshot: CosmosDevices? = null
    private var devicesJob: Job? = null
    private var devicesLoadedAt = 0L
    /**
     * Set when the last device load failed, so the previous snapshot is still shown with a warning
     * appended.
     */
    private var devicesStatusStale = false
    private var devicesSummary = "Загрузка устройств…"
    /**
     * Becomes true once onCreate has wired the broadcasts; onResume only syncs with the service
     * after that.
     */
    private var listening = false
    /**
     * Last busy value seen from serverSwitch, so that a false value clears changingConnection only
     * after a true value was observed.
     */
    private var observedSwitchBusy = false
    internal var loginOpening = false
    internal var changingConnection = false
    internal var awaitingVpnPermission = false
    /**
     * Server highlighted in the list. While the VPN runs it may differ from the stored selected
     * server, which stays on the active one until the user switches.
     */
    internal var browseSelection: String? = null
    /**
     * Text shown in the feedback area. showFeedback sets it and re-renders; some paths set it
     * directly and rely on a later refresh.
     */
    private var feedbackMessage = ""
    /**
     * Presentation of each server, cached by guid. It is cleared whenever the subscription or its
     * server list may have changed.
     */
    private val summaries = mutableMapOf<String, CosmosServerPresentation.Summary>()
    private val favoriteFingerprints = mutableMapOf<String, String>()
    private val favorites by lazy { CosmosFavorites(this) }
    private val linkImport by viewModels<CosmosLinkImportState>()
    /** Set once this screen has handed a cosmos://import link to linkImport. */
    private var importingLink = false
    /**
     * Tracks whether a start, stop or permission step is in progress, the event counter it started
     * from and its deadline; onCreate restores it from saved state.
     */
    internal var connectionTransition = CosmosConnectionTransition()

    /**
     * When the login screen returns, the subscription is reloaded. With neither a subscription nor
     * an account the activity finishes; otherwise the caches are reset, the first tab is shown and
     * any message passed back by the login screen is displayed.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        loginOpening = false
        loadSubscription()
        if (currentSubscription() == null && !CosmosAccountStore.hasAccount()) finish()
        else {
            summaries.clear()
            favoriteFingerprints.clear()
            home.showTab(0)
            showFeedback(result.data?.getStringExtra(CosmosLoginActivity.EXTRA_MESSAGE).orEmpty())
        }
    }

    // Fingerprints are cached per server guid; custom profiles include their raw config.
    private fun favoriteKey(cache: ServersCache): String =
        favoriteFingerprints.getOrPut(cache.guid) {
            // Computed only on the first lookup for a guid; callers clear favoriteFingerprints
            // whenever the subscription changes, so a guid never keeps a fingerprint from an older
            // profile.
            CosmosFavorites.fingerprint(
                cache.profile,
                if (cache.profile.configType == EConfigType.CUSTOM) MmkvManager.decodeServerRaw(cache.guid)
                else null
            )
        }

    /**
     * Result of the system VPN consent dialog. Approval continues into startVpn; refusal clears
     * the transition and the busy flag so the connect button works again.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        awaitingVpnPermission = false
        if (result.resultCode == RESULT_OK) startVpn()
        else {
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
        // Restores the flags kept across recreation. On a fresh start every flag is false and
        // browseSelection becomes an empty string.
        loginOpening = savedInstanceState?.getBoolean(STATE_LOGIN_OPEN) == true
        changingConnection = savedInstanceState?.getBoolean("cosmos_changing_vpn") == true
        awaitingVpnPermission =
            savedInstanceState?.getBoolean("cosmos_awaiting_vpn_permission") == true
        browseSelection = savedInstanceState?.getString("cosmos_browse_server").orEmpty()
        // The saved event counter is reused only when the view model already holds a running
        // value, meaning it outlived the recreation; on a fresh start the baseline is 0 and there
        // is no deadline.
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
        // A server switch in progress counts as a connection change even when the transition
        // itself is idle.
        changingConnection = connectionTransition.busy || serverSwitch.busy.value == true
        supportActionBar?.hide()
        CosmosTheme.applySystemBars(this)

        // Must run before showTab and before the observers below, which all use home.
        createContent()
        // The "show_servers" extra opens tab 1; otherwise the saved tab is used, and a fresh start
        // opens tab 0.
        home.showTab(
            if (intent.getBooleanExtra("show_servers", false)) 1
            else savedInstanceState?.getInt(STATE_ACTIVE_TAB) ?: 0
        )
        // Removed because the extra is checked before the saved tab, and a recreation would
        // otherwise force the servers tab again.
        intent.removeExtra("show_servers")
        // Running-state changes drive the connection transition and the recent-servers list; most
        // of the streams below only trigger a re-render.
        mainModel.isRunning.observe(this) { onRunningChanged(it == true) }
        serverSwitch.busy.observe(this) { onSwitchBusyChanged(it == true) }
        serverSwitch.message.observe(this) { onServerFeedback(it.orEmpty()) }
        mainModel.updateListAction.observe(this) { refresh() }
        mainModel.testsRunning.observe(this) { refresh() }
        mainModel.autoSelecting.observe(this) { refresh() }
        // The recovery status is rendered by the connection card.
        mainModel.connectionRecovery.observe(this) { refresh() }
        updates.report.observe(this) { refresh() }
        giveawayState.screen.observe(this) { refresh() }
        // Auto-pick results are handed to applyAutoPick, which waits until the screen is resumed.
        mainModel.autoSelection.observe(this) { onAutoPickResult(it) }
        mainModel.currentPingBusy.observe(this) { refresh() }
        mainModel.currentPingResult.observe(this) { onOptionalFeedback(it) }
        mainModel.updateTestResultAction.observe(this) { refresh() }
        // Import, account and trial states report messages and busy changes; when a busy period
        // ends, the subscription is reloaded.
        importState.message.observe(this) { onSubscriptionFeedback(it.orEmpty()) }
        importState.busy.observe(this) { onSubscriptionBusyChanged(it == true) }
        logoutState.busy.observe(this) { refresh() }
        accountState.message.observe(this) { onSubscriptionFeedback(it.orEmpty()) }
        accountState.busy.observe(this) { onActivationBusyChanged(it == true) }
        trialState.message.observe(this) { onTrialFeedback(it.orEmpty()) }
        trialState.presentation.observe(this) { onTrialPresentationChanged(it) }
        // The service-stop counter is forwarded to the logout and switch states, which both wait
        // for a stop.
        mainModel.stoppedConfirmation.observe(this) { onServiceStopped(it) }
        logoutState.error.observe(this) { onLogoutFeedback(it.orEmpty()) }
        // Completion is set back to false in onLogoutCompleted, so the redelivered value after a
        // recreation does not log out twice.
        logoutState.completed.observe(this) { onLogoutCompleted(it == true) }
        linkImport.report.observe(this) { onImportReport(it) }
        // A link in the launching intent is handled only on a fresh start; after a recreation the
        // intent is the same and linkImport already holds its progress.
        if (savedInstanceState == null) receiveLink(intent)
        // The broadcast listener starts only while isRunning has no value yet, that is, on the
        // first activity instance for this view model.
        if (mainModel.isRunning.value == null) mainModel.startListenBroadcast()
        listening = true
        mainModel.initAssets(assets)
        SubscriptionUpdater.sync()
        loadSubscription()
        // A start or stop restored from saved state gets its timeout re-armed for the time that
        // remains.
        if (connectionTransition.waitingForService) awaitServiceState()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls and the removeExtra below act on the
        // new one.
        setIntent(intent)
        receiveLink(intent)
        // The servers tab is requested while the activity already exists, so the subscription is
        // reloaded and the list shown right away.
        if (intent.getBooleanExtra("show_servers", false)) {
            intent.removeExtra("show_servers")
            loadSubscription()
            home.showTab(1)
            refresh()
        }
    }

    /** A cosmos://import link opened from a browser or another app. */
    private fun receiveLink(intent: Intent) {
        // Only intents with the cosmos scheme start an import; any other intent leaves
        // importingLink unchanged.
        if (intent.data?.scheme != "cosmos") return
        // Marks that this screen started an import, so onImportReport reacts to the reports that
        // follow.
        importingLink = true
        linkImport.receive(intent.action, intent.dataString)
    }

    private fun onImportReport(report: CosmosImportReport) {
        // Reports arriving while no link import was started here, such as a value redelivered from
        // the view model, are ignored.
        if (!importingLink) return
        // "loading" only shows progress text; "done" reloads the subscription and opens the
        // servers tab; "confirm" asks before replacing the current subscription and retries with
        // true; any other phase shows an error dialog, with a retry button only for "error".
        when (report.phase) {
            "loading" -> showFeedback(report.text)
            "done" -> {
                // Cleared only when the import finishes, so the confirm and error dialogs can
                // still follow from later reports.
                importingLink = false
                summaries.clear()
                favoriteFingerprints.clear()
                loadSubscription()
                home.showTab(1)
                showFeedback(report.text)
            }
            "confirm" -> AlertDialog.Builder(this)
                .setTitle("Сменить подписку?")
                .setMessage(report.text)
                .setPositiveButton("Сделать текущей") { _, _ -> linkImport.retry(true) }
                .setNegativeButton("Оставить прежнюю", null)
                .show()
            else -> AlertDialog.Builder(this)
                .setTitle("Ссылка не открыта")
                .setMessage(report.text)
                .setPositiveButton("Понятно", null)
                .apply { if (report.phase == "error") setNeutralButton("Повторить") { _, _ -> linkImport.retry() } }
                .setOnDismissListener {
                    // With nothing to show, the user signs in instead.
                    if (linkImport.report.value?.phase != "loading" && currentSubscription() == null && !CosmosAccountStore.hasAccount()) openLogin()
                }
                .show()
        }
    }

    /**
     * Writes the same keys that onCreate reads, including the transition phase by name, its
     * baseline counter and its deadline.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_ACTIVE_TAB, home.currentTab)
        outState.putBoolean(STATE_LOGIN_OPEN, loginOpening)
        outState.putBoolean("cosmos_changing_vpn", changingConnection)
        outState.putBoolean("cosmos_awaiting_vpn_permission", awaitingVpnPermission)
        outState.putString("cosmos_browse_server", browseSelection)
        outState.putString("cosmos_connection_phase", connectionTransition.phase.name)
        outState.putInt("cosmos_connection_counter", connectionTransition.baselineCounter)
        outState.putLong("cosmos_connection_deadline", connectionTransition.deadlineMs)
        super.onSaveInstanceState(outState)
    }

    private fun onRunningChanged(running: Boolean) {
        // The switch state sees the running change first, so its busy value is current when it is
        // checked below.
        serverSwitch.observeRunning(running, mainModel.activeServerId)
        // The connected server heads the recent list.
        if (running) mainModel.serversCache.firstOrNull { it.guid == mainModel.activeServerId }
            ?.let { CosmosRecentServers.record(this, mainModel.subscriptionId, favoriteKey(it)) }
        // A ping result for the current server has no meaning once the VPN has stopped.
        if (!running) {
            mainModel.resetCurrentPing()
        }
        // While waiting for consent or during a server switch, the stop and start events belong to
        // that flow and must not end the transition here.
        if (!awaitingVpnPermission && serverSwitch.busy.value != true) {
            connectionTransition.observe(
                mainModel.connectionEventCounter,
                mainModel.lastConnectionEvent
            )
            changingConnection = connectionTransition.busy
            // Once the transition is idle, the service answered in time and the timeout is no
            // longer needed.
            if (!connectionTransition.busy) {
                serviceStateTimeout?.cancel()
                serviceStateTimeout = null
            }
        }
        refresh()
    }

    private fun onSwitchBusyChanged(busy: Boolean) {
        // A true value always marks the connection as changing. A false value clears it only after
        // a true was seen, and even then it stays set while connectionTransition is busy. An
        // initial false therefore cannot cancel a connect restored from saved state.
        if (busy || observedSwitchBusy) changingConnection = busy || connectionTransition.busy
        observedSwitchBusy = busy
        refresh()
    }

    private fun onServerFeedback(message: String) {
        if (message.isNotBlank()) showFeedback(message)
    }

    private fun onAutoPickResult(result: CosmosAutoPick.Result?) {
        if (result != null) {
            // Launched in a coroutine because applying the result suspends until the screen is
            // resumed.
            lifecycleScope.launch { applyAutoPick(result) }
        }
    }

    private fun onOptionalFeedback(message: String?) {
        if (!message.isNullOrBlank()) showFeedback(message)
    }

    private fun onSubscriptionBusyChanged(busy: Boolean) {
        if (!busy) {
            // When an import ends, the subscription id and server list are reloaded before
            // rendering.
            loadSubscription()
        }
        refresh()
    }

    private fun onSubscriptionFeedback(message: String) {
        if (message.isNotBlank()) showFeedback(message)
    }

    private fun onActivationBusyChanged(busy: Boolean) {
        if (!busy) {
            // When an account refresh ends, the subscription is reloaded and trial availability is
            // re-checked with force.
            loadSubscription()
            trialState.checkAvailability(true)
        }
        refresh()
    }

    private fun onTrialFeedback(message: String) {
        if (message.isNotBlank()) showFeedback(message)
    }

    private fun onTrialPresentationChanged(presentation: CosmosTrialPresentation) {
        if (!presentation.busy) {
            loadSubscription()
        }
        refresh()
    }

    private fun onServiceStopped(counter: Int) {
        // Each stop confirmation carries a counter that both states compare against the value they
        // recorded when their operation began.
        logoutState.observeStopped(counter)
        serverSwitch.observeStopped(counter)
    }

    private fun onLogoutFeedback(message: String) {
        if (message.isNotBlank()) showFeedback(message)
    }

    // Clears all per-account state once logout has finished and returns to the login screen.
    private fun onLogoutCompleted(completed: Boolean) {
        if (completed) {
            // Reset so the completed value is not handled again after the observer is re-attached.
            logoutState.completed.value = false
            summaries.clear()
            favoriteFingerprints.clear()
            feedbackMessage = ""
            mainModel.resetCurrentPing()
            browseSelection = ""
            // The model's subscription is cleared first so that loadSubscription starts from an
            // empty id.
            mainModel.subscriptionIdChanged("")
            loadSubscription()
            openLogin()
        }
    }

    /** Applies an auto-pick result once the screen is resumed. */
    private suspend fun applyAutoPick(result: CosmosAutoPick.Result) {
        // The block runs only while the activity is resumed; until then the coroutine suspends.
        lifecycle.withResumed {
            // A newer result may have replaced this one; only the value still held by the model is
            // consumed.
            if (mainModel.autoSelection.value != result) return@withResumed
            // Cleared before acting so the same result cannot be applied twice.
            mainModel.autoSelection.value = null
            // The result's scope is autoPickScope() at the time of the request; after a change of
            // account or subscription, or while editing is blocked, the result is dropped
            // silently.
            if (result.scope != autoPickScope() || !editingAllowed()) return@withResumed
            val selectedId = result.serverId
            // The chosen server must still be in the list; it becomes both the browsed and the
            // stored selection, and then a connect starts.
            if (selectedId != null && mainModel.serversCache.any { it.guid == selectedId }) {
                browseSelection = selectedId
                MmkvManager.setSelectServer(selectedId)
                showFeedback("Выбран самый быстрый из ответивших серверов. Подключаемся…")
                toggleVpn()
                return@withResumed
            }
            // Reached when no server answered (null id) or the picked server has left the list.
            showFeedback("За 8 секунд серверы не ответили. Проверьте интернет, повторите подбор для следующих серверов или выберите вручную.")
        }
    }

    override fun onResume() {
        super.onResume()
        giveawayRefreshJob?.cancel()
        // The first giveaway load is forced; after that one runs every 30 seconds, and the
        // throttle in refreshGiveaways may skip it.
        giveawayRefreshJob = lifecycleScope.launch {
            refreshGiveaways(force = true)
            while (true) {
                delay(30_000L)
                refreshGiveaways()
            }
        }
        accessRefreshJob?.cancel()
        // Device access is reloaded every 60 seconds while the screen is resumed; the first load
        // comes from the listening branch below.
        accessRefreshJob = lifecycleScope.launch {
            while (true) {
                delay(60_000L)
                refreshDevices(force = true)
                refresh()
            }
        }
        CosmosTelemetry.onForeground(applicationContext)
        CosmosErrorReports.foreground(applicationContext)
        CosmosSubscriptionReminders.synchronize(applicationContext)
        CosmosUpdateNotifications.synchronize(applicationContext)
        // Fetches messages, then, once resumed, shows the first one not yet seen. It is marked
        // seen before the dialog appears, so it is shown only once even if the dialog is lost.
        lifecycleScope.launch {
            CosmosMessages.refresh(applicationContext)
            lifecycle.withResumed {
                val message = CosmosMessages.read(this@CosmosActivity).firstOrNull { !CosmosMessages.seen(this@CosmosActivity, it) } ?: return@withResumed
                if (!isFinishing && !loginOpening) {
                    CosmosMessages.markSeen(this@CosmosActivity, message)
                    AlertDialog.Builder(this@CosmosActivity)
                        .setTitle(message.title)
                        .setMessage(message.body)
                        .setPositiveButton("Понятно", null)
                        .setNeutralButton("Все сообщения") { _, _ -> openInformation(true) }
                        .show()
                }
            }
        }
        updates.refreshCache()
        updates.check()
        // The remote config refresh runs on the IO dispatcher and is not awaited.
        lifecycleScope.launch(Dispatchers.IO) { CosmosRemoteConfig.refresh(applicationContext) }
        if (listening) {
            // With no connect in progress and no active VPN service, a leftover running flag is
            // forced to false.
            if (!changingConnection && !awaitingVpnPermission && !CosmosVpnPresence.servicesActive()) { mainModel.isRunning.value = false }
            // Register this activity as a client of the running service
            MessageUtil.sendMsg2Service(this, CoreServiceManager.MSG_REGISTER_CLIENT, "")
            // Reloads the subscription and, forced, the device access; then decides whether the
            // user must sign in.
            loadSubscription()
            refreshDevices(force = true)
            // With no subscription and no logout in progress: without an account the login opens
            // unless a link import is running, and with an account the account is refreshed. With
            // a subscription and an account, trial availability is checked instead.
            if (currentSubscription() == null && logoutState.busy.value != true) {
                if (!CosmosAccountStore.hasAccount()) {
                    if (!importingLink) openLogin()
                } else if (!loginOpening && editingAllowed()) {
                    accountState.refresh()
                }
            } else if (logoutState.busy.value != true && CosmosAccountStore.hasAccount()) {
                trialState.checkAvailability(force = true)
            }
        }
        lifecycleScope.launch {
            lifecycle.withResumed {
                // On API 33 and above, asks about update notifications only when the permission is
                // missing, no other flow is on screen and claimPermissionPrompt returns true.
                if (!isFinishing && !loginOpening && !awaitingVpnPermission && Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this@CosmosActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && CosmosUpdateNotifications.claimPermissionPrompt(this@CosmosActivity)) {
                    AlertDialog.Builder(this@CosmosActivity)
                        .setTitle("Сообщать о новых версиях Cosmos?")
                        .setMessage("Пришлём одно уведомление о новой версии. По нажатию можно посмотреть изменения и скачать обновление.")
                        .setPositiveButton("Разрешить") { _, _ -> checkAndRequestPermission(PermissionType.POST_NOTIFICATIONS) { CosmosUpdateNotifications.synchronize(applicationContext) } }
                        .setNegativeButton("Позже", null)
                        .show()
                }
            }
        }
    }

    private fun createContent() {
        // The view reports taps through handleAction and selectServer.
        home = CosmosHomeView(this, ::handleAction, ::selectServer)
        // Pads the whole screen by the system bars and the keyboard so neither covers content; the
        // insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(home) { view, insets -> val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()); view.setPadding(bars.left, bars.top, bars.right, bars.bottom); insets }
        setContentView(home)
    }

    private fun loadSubscription() {
        // Uses the stored active subscription only if it exists and its login is not pending; a
        // missing subscription also fails the == false test. Otherwise a signed-in account gets an
        // empty id, and without an account the first non-pending subscription with a valid URL is
        // used. Example: the active entry is pending and there is no account, so the first valid
        // entry is chosen.
        val subscriptionId = MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB).orEmpty()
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
        // Device access and giveaways depend on the subscription, so both are refreshed right
        // after it changes; their throttles still apply.
        mainModel.subscriptionIdChanged(subscriptionId)
        refreshDevices()
        refreshGiveaways()
    }

    override fun onStop() {
        // Leaving the screen for real, not for a configuration change, stops a running or
        // unapplied auto-pick. The message is stored without a render because the screen is not
        // visible; the next refresh shows it.
        if (!isChangingConfigurations && (mainModel.autoSelecting.value == true ||
                mainModel.autoSelection.value != null)) {
            mainModel.cancelCosmosTests()
            feedbackMessage = "Автовыбор остановлен. Нажмите кнопку, чтобы попробовать снова."
        }
        super.onStop()
    }

    fun autoPickScope(): String {
        // The epoch and subscription id joined by "|"; for example, epoch "7" and subscription
        // "s1" give "7|s1". applyAutoPick compares it with the scope of the result.
        return CosmosAccountStore.epoch() + "|" + mainModel.subscriptionId
    }

    override fun onPause() {
        accessRefreshJob?.cancel()
        accessRefreshJob = null
        giveawayRefreshJob?.cancel()
        giveawayRefreshJob = null
        super.onPause()
    }

    /**
     * Any change in account epoch, token, subscription id or subscription URL gives a new scope,
     * and refreshGiveaways rebinds the state.
     */
    private fun giveawayScope(): String {
        val epoch = CosmosAccountStore.epoch()
        val token = CosmosAccountStore.token()
        val subscriptionId = mainModel.subscriptionId
        val url = currentSubscription()?.subscription?.url
        return "$epoch|$token|$subscriptionId|${url.orEmpty()}"
    }

    /**
     * A new scope rebinds the state and resets the stamp. A load already running is never
     * repeated. Without force, a load is skipped within 30 seconds of the last one: loaded at
     * 100000 ms, a call at 120000 ms sees 20000 < 30000 and returns.
     */
    private fun refreshGiveaways(force: Boolean = false) {
        val scope = giveawayScope()
        if (scope != giveawayIdentity) {
            giveawayIdentity = scope
            giveawayLoadedAt = 0L
            giveawayState.bind(scope)
        }
        val now = SystemClock.elapsedRealtime()
        if (giveawayState.screen.value?.busy == true) return
        if (!force && giveawayLoadedAt > 0L && now - giveawayLoadedAt < 30_000L) return
        // The stamp is set before loading, so calls made while the request runs are throttled as
        // well.
        giveawayLoadedAt = now
        // These values are captured now so the check passed to load can tell whether they still
        // hold when the result comes back.
        val epoch = CosmosAccountStore.epoch()
        val token = CosmosAccountStore.token()
        val subscriptionId = mainModel.subscriptionId
        val url = currentSubscription()?.subscription?.url
        // The result is only applied while account and subscription are still the ones it was requested for
        giveawayState.load(CosmosPaymentAuth.forSubscription(token, url), {
            epoch == CosmosAccountStore.epoch() &&
                token == CosmosAccountStore.token() &&
                mainModel.subscriptionId == subscriptionId &&
                MmkvManager.decodeSubscription(subscriptionId)?.url == url
        })
    }

    /**
     * The device snapshot is used only for the identity it was loaded for; otherwise the access
     * view falls back to the expiry stored with the subscription.
     */
    private fun currentAccess(): CosmosAccessPresentation {
        val identity = deviceIdentity()
        val devices = devicesSnapshot.takeIf { identity?.first == devicesIdentity }
        return CosmosAccessPresentation.from(
            access = devices?.access,
            expireFallback = currentSubscription()?.subscription?.cosmosExpireSeconds,
            used = devices?.devicesUsed,
            limit = devices?.deviceLimit,
            unlimited = devices?.unlimited == true
        ).let {
            // A failed refresh adds a staleness note to both texts, unless the title is empty and
            // there is nothing to annotate.
            if (!devicesStatusStale || it.title.isEmpty()) it else it.copy(
                message = it.message + "\n\nНе удалось обновить статус. Показаны последние полученные данные.",
                shortMessage = it.shortMessage + "\nНе удалось обновить статус. Данные могут быть устаревшими."
            )
        }
    }

    /**
     * Beyond the check, a blocked result shows the title and opens the matching screen: devices
     * for a device problem, renewal when expired, the account page otherwise.
     */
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
            .putExtra(EXTRA_SUBSCRIPTION_ID, currentSubscription()?.guid.orEmpty())
            .putExtra("initial_action", initialAction))
    }

    /**
     * Access problems other than devices go straight to renewal or the account page; only device
     * problems get the options sheet.
     */
    private fun openAccessOptions() {
        val access = currentAccess()
        if (!access.deviceIssue) {
            if (access.expired) openRenewal() else openCabinet()
            return
        }
        // On a television UI mode a plain AlertDialog is used; elsewhere a bottom sheet that opens
        // fully expanded.
        val dialog = if (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) {
            AlertDialog.Builder(this).create()
        } else {
            BottomSheetDialog(this)
        }
        val content = CosmosAccessOptionsView(this, access) { action ->
            dialog.dismiss()
            // Every choice dismisses the sheet; any choice except "close" then runs as a normal
            // action.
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
        // A blank token is passed as null; with neither a usable token nor a URL, forSubscription
        // can return null and there is no identity.
        val token = CosmosAccountStore.token().ifBlank { null }
        val url = currentSubscription()?.subscription?.url
        val auth = CosmosPaymentAuth.forSubscription(token, url) ?: return null
        // The key is the account epoch and the auth identity joined by "|"; the auth object is
        // used for the request.
        return (CosmosAccountStore.epoch() + "|" + auth.identity()) to auth
    }

    private fun refreshDevices(force: Boolean = false) {
        val identity = deviceIdentity()
        // Without an identity, everything device-related is reset and a sign-in hint is shown.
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
        // Within 60 seconds of the last load for the same identity an unforced call returns:
        // loaded at t, a call at t+30000 ms is skipped. A running job for the same identity is
        // also left alone unless forced.
        if (sameIdentity && !force && System.currentTimeMillis() - devicesLoadedAt < 60_000L) return
        if (sameIdentity && !force && devicesJob?.isActive == true) return
        devicesJob?.cancel()
        devicesIdentity = identity.first
        // Only a new identity clears the old snapshot; a forced reload for the same identity keeps
        // showing the previous data while it runs.
        if (!sameIdentity) {
            devicesSummary = "Загрузка устройств…"
            devicesSnapshot = null
            devicesStatusStale = false
        }
        devicesJob = lifecycleScope.launch {
            // Runs on the IO dispatcher, and runCatching turns any failure into a result instead
            // of an exception.
            val result = withContext(Dispatchers.IO) { runCatching { CosmosDevicesApi.load(identity.second) } }
            // Drop the result if the account or subscription changed meanwhile
            if (deviceIdentity()?.first != identity.first) return@launch
            // Computed before the new snapshot is stored, so the check below sees the change from
            // blocked to allowed.
            val wasBlocked = currentAccess().blocked
            val devices = result.getOrNull()
            // A failed load keeps the previous snapshot and only marks it stale.
            if (devices != null) devicesSnapshot = devices
            devicesStatusStale = result.isFailure
            devicesSummary = devices?.summary
                ?: "Не удалось обновить устройства — нажмите для проверки"
            devicesLoadedAt = System.currentTimeMillis()
            devicesJob = null
            refresh()
            // When access has just been unblocked, the subscription is updated so its servers are
            // fetched without a manual refresh.
            if (result.isSuccess && wasBlocked && !currentAccess().blocked && editingAllowed()) {
                currentSubscription()?.let { importState.update(it, false) }
            }
        }
    }

    private fun currentSubscription(): SubscriptionCache? {
        // A blank id, or an id with no stored subscription, gives null.
        val id = mainModel.subscriptionId.takeIf(String::isNotBlank) ?: return null
        return MmkvManager.decodeSubscription(id)?.let { SubscriptionCache(id, it) }
    }

    internal fun refresh() {
        // Runs on every render, even before home exists.
        CosmosSubscriptionReminders.synchronize(applicationContext)
        if (!::home.isInitialized) return
        val feed = currentSubscription()
        val access = currentAccess()
        // Without a subscription the list is empty even if the model still caches servers.
        val servers = if (feed == null) emptyList() else mainModel.serversCache.toList()
        // Keep the browsed server only while it is still listed, otherwise fall back to the stored selection.
        var selection = browseSelection?.takeIf { selected ->
            servers.any { it.guid == selected }
        } ?: MmkvManager.getSelectServer().orEmpty()
        // When not connected and not importing, a stored selection that is missing from the list
        // moves to the first server and is saved. Example: stored "x", list ["a","b"], so "a"
        // becomes the selection.
        if (!vpnRunning() && importState.busy.value != true &&
            servers.isNotEmpty() && servers.none { it.guid == selection }
        ) {
            selection = servers.first().guid
            MmkvManager.setSelectServer(selection)
        }
        // Keeps the browsed server in step with what is rendered, including the fallback.
        browseSelection = selection
        val sortByDelay = MmkvManager.decodeSettingsBool(SORT_BY_DELAY, false)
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
                id = entry.guid,
                title = summary.title,
                flag = summary.flag,
                detail = summary.detail,
                delay = MmkvManager.decodeServerAffiliationInfo(entry.guid)
                    ?.testDelayMillis ?: 0L,
                favorite = favorites.contains(entry.profile.subscriptionId, favoriteKey(entry))
            )
        }.let { rows ->
            if (sortByDelay) rows.sortedBy {
                // Delays of 0 (not tested) and below 0 (no answer) sort last. sortedBy is stable:
                // [120, 0, -1, 45] becomes 45, 120, 0, -1.
                it.delay.takeIf { delay -> delay > 0 } ?: Long.MAX_VALUE
            } else rows
        }
        // The update time is shown only when lastUpdated is above 0, in the short date and time
        // format of the locale.
        val updated = feed?.subscription?.lastUpdated?.takeIf { it > 0 }?.let { millis ->
            "Обновлено " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(Date(millis))
        }.orEmpty()
        // CosmosScreenState is built from positional arguments, so their order must match its
        // constructor.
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
                MmkvManager.decodeSettingsBool(CosmosReconnectStatus.PREFERENCE, true),
                updates.report.value?.takeIf { it.available }
                    ?.release?.versionName.orEmpty(),
                feed?.let { cache ->
                    CosmosSubscriptionExpiry.describe(
                        devicesSnapshot?.takeIf {
                            // Expiry comes from the device-access data when the snapshot belongs
                            // to the current identity, otherwise from the expiry stored with the
                            // subscription.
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
                    // Servers never checked map to 0. The recent list above turns the stored
                    // fingerprints back into current guids and drops any that no longer match a
                    // server.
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

    internal fun showFeedback(message: String) {
        // An empty string clears the feedback area.
        feedbackMessage = message
        refresh()
    }

    /**
     * True only when nothing is connected, changing or busy. With ignorePing set, running ping
     * tests do not block.
     */
    internal fun editingAllowed(ignorePing: Boolean = false) =
        !vpnRunning() && !changingConnection &&
                importState.busy.value != true && (ignorePing || mainModel.testsRunning.value != true) &&
                logoutState.busy.value != true && accountState.busy.value != true &&
                trialState.presentation.value?.busy != true

    private fun openLogin() {
        // loginOpening prevents a second launch and survives recreation; it is cleared in the
        // login result callback.
        if (loginOpening || logoutState.busy.value == true) return
        loginOpening = true
        loginLauncher.launch(Intent(this, CosmosLoginActivity::class.java))
    }

    private fun showImportDialog() {
        // Adding a subscription goes through the login screen, and only while nothing is connected
        // or busy.
        if (!editingAllowed()) {
            showFeedback("Сначала отключите соединение и дождитесь завершения операции.")
            return
        }
        openLogin()
    }

    internal fun selectServer(id: String) {
        // Selection is refused while any connection change or account operation is in progress.
        if (changingConnection || importState.busy.value == true ||
            accountState.busy.value == true ||
            logoutState.busy.value == true ||
            trialState.presentation.value?.busy == true
        ) {
            showFeedback("Дождитесь завершения текущей операции.")
            return
        }
        // Unknown ids are ignored without feedback.
        if (mainModel.serversCache.any { it.guid == id }) {
            interruptPingForConnection()
            browseSelection = id
            // While connected, only the browsed server changes; the stored selection stays on the
            // active server until the user presses switch.
            if (!vpnRunning()) MmkvManager.setSelectServer(id)
            if (vpnRunning() && id != mainModel.activeServerId) {
                showFeedback("Сервер выбран. Нажмите «Переключиться», когда будете готовы.")
            } else {
                showFeedback("")
            }
        }
    }

    /**
     * Ping tests are cancelled so a connect or selection is not held up by them; the feedback is
     * cleared without a render, and the caller renders later.
     */
    private fun interruptPingForConnection() {
        if (mainModel.testsRunning.value == true) {
            mainModel.cancelCosmosTests()
            feedbackMessage = ""
        }
    }

    fun handleAction(action: String) {
        // During logout every action is ignored.
        if (logoutState.busy.value == true) return
        when {
            // Prefixed actions are matched first; everything else must match an action name
            // exactly.
            action.startsWith("$SERVER_DETAILS_ACTION:") ->
                showServerDetails(action.removePrefix("$SERVER_DETAILS_ACTION:"))

            action.startsWith("$FAVORITE_ACTION:") -> {
                if (importState.busy.value == true || accountState.busy.value == true) return
                val guid = action.removePrefix("$FAVORITE_ACTION:")
                // Only a server of the current subscription can be marked; any other guid is
                // ignored.
                val server = mainModel.serversCache.firstOrNull {
                    it.guid == guid && it.profile.subscriptionId == mainModel.subscriptionId
                } ?: return
                favorites.toggle(server.profile.subscriptionId, favoriteKey(server))
                refresh()
            }

            else -> when (action) {
                "tv_pair" -> startActivity(Intent(this, CosmosTvPairActivity::class.java)
                    .putExtra(EXTRA_SUBSCRIPTION_ID, currentSubscription()?.guid.orEmpty()))

                "connect" -> when {
                    // While connected this disconnects; an account without a subscription goes to
                    // renewal; an empty list goes to import; otherwise a connect starts.
                    vpnRunning() -> toggleVpn()
                    currentSubscription() == null && CosmosAccountStore.hasAccount() -> openRenewal()
                    mainModel.serversCache.isEmpty() -> showImportDialog()
                    else -> toggleVpn()
                }

                "check" -> if (vpnRunning()) mainModel.testCurrentServerRealPing()

                "refresh" -> if (editingAllowed()) {
                    // A pending device reset comes before any reload.
                    if (deviceResetPending()) openDeviceReset()
                    else {
                        // The caches are cleared so the reloaded server list is described again.
                        summaries.clear(); favoriteFingerprints.clear()
                        val entry = currentSubscription()
                        if (entry != null) importState.update(entry, false)
                        else if (CosmosAccountStore.hasAccount()) accountState.refresh()
                        refreshDevices(true)
                    }
                }

                "renew" -> openRenewal()

                "access_options" -> openAccessOptions()

                "access_refresh" -> refreshDevices(true)

                "device_limit" -> openRenewal(true)

                "routing" -> {
                    startActivity(Intent(this, CosmosRoutingActivity::class.java))
                }

                "best" -> if (accessAllowsConnection()) {
                    if (mainModel.autoSelecting.value == true) {
                        mainModel.cancelCosmosTests()
                        showFeedback("Автовыбор остановлен.")
                    } else if (editingAllowed(true) && mainModel.serversCache.isNotEmpty()) {
                        // Passing the scope starts an auto-pick. The message appears only if the
                        // model actually entered the auto-selecting state.
                        mainModel.testAllRealPing(autoPickScope())
                        if (mainModel.autoSelecting.value == true) {
                            showFeedback("Подбираем сервер — до 8 секунд. Можно отменить подбор или выбрать сервер вручную.")
                        }
                    }
                }

                "auto" -> if (editingAllowed()) {
                    val entry = currentSubscription() ?: return showImportDialog()
                    // Minutes matching the labels: off, hourly, every 6 hours, daily.
                    val options = longArrayOf(0, 60, 360, 1440)
                    val labels = arrayOf("Выключено", "Каждый час", "Каждые 6 часов", "Раз в сутки")
                    // Intervals that are not one of the presets fall back to the hourly option.
                    val selected = if (entry.subscription.autoUpdate) {
                        // An interval of 120 gives indexOf -1, raised to 1; auto-update on with
                        // interval 0 also shows as hourly.
                        options.indexOf(entry.subscription.updateInterval).coerceAtLeast(1)
                    } else 0
                    AlertDialog.Builder(this)
                        .setTitle("Обновление серверов")
                        .setSingleChoiceItems(labels, selected) { dialog, mode ->
                            dialog.dismiss(); intervalChosen(entry, options, dialog, mode)
                        }
                        .setNegativeButton("Отмена", null).show()
                }

                "ping" -> {
                    if (mainModel.testsRunning.value == true) {
                        mainModel.cancelCosmosTests()
                        showFeedback("Проверка остановлена.")
                    } else if (editingAllowed() && mainModel.serversCache.isNotEmpty()) {
                        showFeedback("Проверяем задержку. Результаты появятся рядом с серверами.")
                        mainModel.testAllRealPing()
                    }
                }

                "purchases" -> openInformation(false)
                "devices" -> openDevices()
                "devices_reset" -> openDevices("reset")
                "giveaways" -> startActivity(Intent(this, CosmosGiveawaysActivity::class.java)
                    .putExtra(EXTRA_SUBSCRIPTION_ID, currentSubscription()?.guid.orEmpty())
                    .putExtra("giveaway_id", giveawayState.screen.value?.items
                        ?.let(CosmosGiveaways::featured)?.id))
                "messages" -> openInformation(true)

                "updates" -> startActivity(Intent(this, CosmosUpdateActivity::class.java))

                "update_notifications" -> AlertDialog.Builder(this)
                    .setTitle("Уведомления об обновлениях")
                    .setMessage("Одно уведомление для каждой новой версии. Нажмите на него, чтобы посмотреть изменения и скачать APK. Фоновая проверка — примерно раз в 6 часов; Android может отложить её для экономии батареи.")
                    .setPositiveButton(if (CosmosUpdateNotifications.enabled(this) && CosmosUpdateNotifications.permitted(this)) "Отключить" else "Включить") { _, _ ->
                        CosmosUpdateNotifications.toggle(this, null, 0)
                    }
                    .setNegativeButton("Закрыть", null)
                    .show()
                "trial" -> showTrialDialog()
                "error_reports" -> AlertDialog.Builder(this)
                    .setTitle("Отчёты об ошибках")
                    .setMessage(CosmosErrorReports.explanation)
                    .setPositiveButton(if (CosmosErrorReports.enabled(this)) "Отключить" else "Согласен, включить") { _, _ ->
                        CosmosErrorReports.setEnabled(this, !CosmosErrorReports.enabled(this))
                    }
                    .setNegativeButton("Закрыть", null)
                    .show()

                "reminders" -> AlertDialog.Builder(this)
                    .setTitle("Напоминания о подписке")
                    .setMessage("Уведомим за 3 дня и в последние сутки — по одному разу за срок подписки. Перед уведомлением проверим актуальный срок через интернет. Android может задержать уведомление в режиме экономии батареи.")
                    .setPositiveButton(if (CosmosSubscriptionReminders.enabled(this)) "Отключить" else "Включить") { _, _ ->
                        CosmosSubscriptionReminders.toggle(this, null, 0)
                    }
                    .setNegativeButton("Закрыть", null)
                    .show()
                "telemetry" -> showTelemetrySettings()
                "diagnostics" -> if (!changingConnection &&
                    importState.busy.value != true && accountState.busy.value != true) {
                    // Running tests are cancelled before diagnostics opens; the check is skipped
                    // while connecting, importing or refreshing the account.
                    mainModel.cancelCosmosTests()
                    startActivity(Intent(this, CosmosDiagnosticsActivity::class.java)
                        .putExtra(EXTRA_SUBSCRIPTION_ID, mainModel.subscriptionId))
                }
                "advanced" -> if (editingAllowed()) {
                    startActivity(Intent(this, SettingsActivity::class.java))
                }

                "sort" -> {
                    // Flips the stored setting, defaulting to false, and re-renders with the new
                    // order.
                    MmkvManager.encodeSettings(SORT_BY_DELAY, !MmkvManager.decodeSettingsBool(SORT_BY_DELAY, false))
                    refresh()
                }

                "theme" -> AlertDialog.Builder(this).setTitle("Оформление Cosmos")
                    .setSingleChoiceItems(CosmosTheme.Mode.entries.map { it.title }.toTypedArray(),
                        CosmosTheme.mode(this).ordinal) { dialog, mode ->
                        dialog.dismiss(); themeChosen(dialog, mode)
                    }.setNegativeButton("Закрыть", null).show()

                "about" -> showAbout()
                "cabinet" -> openCabinet()

                "add" -> showImportDialog()

                "provider" -> if (editingAllowed()) showSubscriptions()

                "news" -> CosmosBrowser.open(this, "https://channel.example/news")
                "server_connect" -> connectSelectedServer()

                "recovery" -> AlertDialog.Builder(this).setTitle("Восстановление при смене сети")
                    .setMessage("При смене Wi-Fi и мобильной сети Cosmos сохранит выбранный сервер и проверит восстановление связи. После ручного отключения подключение не запускается снова.")
                    .setPositiveButton(if (MmkvManager.decodeSettingsBool(
                            CosmosReconnectStatus.PREFERENCE, true))
                        "Выключить" else "Включить") { dialog, _ ->
                        dialog.dismiss(); reconnectChosen(dialog, 0)
                    }
                    .setNegativeButton("Закрыть", null).show()

                "logout" -> {
                    // Logout is ignored while an import, account refresh, trial activation or
                    // connection change is running.
                    if (importState.busy.value == true || accountState.busy.value == true) return
                    if (trialState.presentation.value?.busy == true) return
                    if (changingConnection) return
                    AlertDialog.Builder(this)
                        .setTitle("Выйти из аккаунта?")
                        .setMessage("Подключение остановится. Сохранённые подписки и серверы будут удалены только с этого устройства. Купленная подписка останется — можно войти снова по ссылке или почте и паролю.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Выйти") { dialog, mode -> dialog.dismiss(); logoutConfirmed(dialog, mode) }
                        .show()
                }
            }
        }
    }

    /** Auto-update interval chosen in the dialog: 0 turns it off. */
    private fun intervalChosen(entry: SubscriptionCache, options: LongArray, dialog: DialogInterface, mode: Int) {
        // Index 0 (value 0) turns auto-update off but keeps the previous interval stored.
        val interval = options[mode]
        MmkvManager.encodeSubscription(
            entry.guid,
            entry.subscription.copy(autoUpdate = interval > 0, updateInterval = if (interval > 0) interval else entry.subscription.updateInterval),
        )
        // Re-schedules updates for this subscription only.
        SubscriptionUpdater.syncOne(subId = entry.guid)
        refresh()
    }

    /** The theme applies before any view is made, so the screen is recreated with it. */
    private fun themeChosen(dialog: DialogInterface, mode: Int) {
        // recreate rebuilds the activity; saved state keeps the tab and connection flags.
        CosmosTheme.setMode(this, CosmosTheme.Mode.entries[mode])
        recreate()
    }

    /** Flips network recovery; a running VPN service picks the change up at once. */
    private fun reconnectChosen(dialog: DialogInterface, which: Int) {
        // Flips the stored setting, defaulting to true, and notifies the service.
        MmkvManager.encodeSettings(CosmosReconnectStatus.PREFERENCE, !MmkvManager.decodeSettingsBool(CosmosReconnectStatus.PREFERENCE, true))
        MessageUtil.sendMsg2Service(this, CosmosReconnectStatus.MESSAGE, "")
        refresh()
    }

    private fun logoutConfirmed(dialog: DialogInterface, which: Int) {
        // Passes whether the VPN runs and the current stop counter, or 0 when none was received
        // yet.
        logoutState.logout(vpnRunning(), mainModel.stoppedConfirmation.value ?: 0)
    }

    private fun connectSelectedServer() {
        // The order matters. Busy operations and a pending device reset come first. The browsed
        // server must still be listed, and the access check is skipped only when it is the active
        // server of a running VPN, so disconnecting is always possible.
        if (changingConnection || importState.busy.value == true || accountState.busy.value == true ||
            trialState.presentation.value?.busy == true) {
            return
        }
        if (deviceResetPending()) {
            openDeviceReset()
            return
        }
        val id = browseSelection?.takeIf { selected ->
            mainModel.serversCache.any { item -> item.guid == selected }
        }
        if (id == null || !((vpnRunning() && id == mainModel.activeServerId) || accessAllowsConnection())) {
            return
        }
        interruptPingForConnection()
        // Not connected: the browsed server is saved and a connect starts.
        if (!vpnRunning()) {
            MmkvManager.setSelectServer(id)
            toggleVpn()
            return
        }
        // The active server pressed again disconnects.
        if (id == mainModel.activeServerId) {
            toggleVpn()
            return
        }
        // A different server while connected switches without a manual stop, provided the routing
        // settings are valid.
        if (routingReady()) {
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
        // Order of checks: under test now, then not tested (no data or 0), then no answer
        // (negative), otherwise milliseconds; for example 85 shows as "85 мс".
        val ping = when {
            id in mainModel.testingServerIds -> "Проверяется…"
            details == null || details.testDelayMillis == 0L -> "Не проверен"
            details.testDelayMillis < 0L -> "Нет ответа"
            else -> "${details.testDelayMillis} мс"
        }
        // A check time of 0 or below counts as never checked.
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
                // While connected, only the active server can be pinged.
                if (vpnRunning()) {
                    if (id == mainModel.activeServerId) {
                        mainModel.testCurrentServerRealPing()
                    } else {
                        showFeedback("Для проверки другого сервера сначала отключите VPN.")
                    }
                } else {
                    // When disconnected, only this server is tested.
                    mainModel.testAllRealPing(serverId = id)
                    showFeedback("Проверяем выбранный сервер. Можно выбрать сервер и подключиться, не дожидаясь результата.")
                }
            }
            .show()
    }

    private fun showSubscriptions() {
        // Only subscriptions with a finished login and a valid URL are offered; with none, the
        // import flow opens.
        val subscriptions = MmkvManager.decodeSubscriptions()
            .filter { item ->
                !item.subscription.cosmosLoginPending && validSubscriptionUrl(item.subscription.url) != null
            }
        if (subscriptions.isEmpty()) {
            showImportDialog()
            return
        }
        // One extra entry is appended: subscriptions "A" and "B" give "A · 1", "B · 2" and the add
        // entry, so index 2, equal to the size, opens import.
        val options = subscriptions
            .mapIndexed { index, item -> "${item.subscription.remarks} · ${index + 1}" } + "Добавить подписку"
        AlertDialog.Builder(this)
            .setTitle("Мои подписки")
            .setItems(options.toTypedArray()) { _, index ->
                if (index == subscriptions.size) {
                    showImportDialog()
                } else {
                    // The choice is stored as the active subscription, so loadSubscription keeps
                    // it; then the caches and device state are reset.
                    MmkvManager.encodeSettings(CosmosAccountStore.ACTIVE_SUB, subscriptions[index].guid)
                    mainModel.subscriptionIdChanged(subscriptions[index].guid)
                    summaries.clear()
                    favoriteFingerprints.clear()
                    refreshDevices(true)
                    refresh()
                }
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    /**
     * Null for a null or invalid URL; the result is only compared with null.
     */
    private fun validSubscriptionUrl(raw: String?) = raw?.let(CosmosSubscriptionLink::validate)

    fun toggleVpn() {
        // Access is checked only when starting, so a stop is never blocked by an expired
        // subscription.
        if ((!vpnRunning() && !accessAllowsConnection()) || changingConnection || importState.busy.value == true ||
            logoutState.busy.value == true || accountState.busy.value == true ||
            trialState.presentation.value?.busy == true) {
            return
        }
        // A device reset must finish before a new connection.
        if (!vpnRunning() && deviceResetPending()) {
            openDeviceReset()
            return
        }
        interruptPingForConnection()
        serviceStateTimeout?.cancel()
        serviceStateTimeout = null
        // Set and rendered before the service call so the buttons are disabled at once.
        changingConnection = true
        refresh()
        if (vpnRunning()) {
            // The stop transition records the event counter and start time; the timeout then waits
            // for the service to report.
            connectionTransition.stop(mainModel.connectionEventCounter, SystemClock.elapsedRealtime())
            CoreServiceManager.stopVService(this)
            awaitServiceState()
            return
        }

        try {
            // The VPN mode is written to settings before each connect.
            MmkvManager.encodeSettings("pref_mode", "VPN")
            // VpnService.prepare returns null when consent is already granted, otherwise an intent
            // for the system consent dialog.
            val intent = VpnService.prepare(this)
            if (intent == null) {
                startVpn()
                return
            }

            // While the dialog is open the transition stays in the permission phase; both flags
            // are saved across recreation.
            awaitingVpnPermission = true
            connectionTransition.permission()
            vpnPermission.launch(intent)
        } catch (e: Exception) {
            // Any failure to ask for consent returns the screen to idle.
            awaitingVpnPermission = false
            connectionTransition.clear()
            changingConnection = false
            showFeedback("Не удалось запросить VPN. Проверьте настройки устройства.")
            refresh()
        }
    }

    private fun startVpn() {
        // Checks access, device reset and routing again, since this also runs from the consent
        // result after the user has returned; every failure clears the transition before
        // returning.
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
        // The browsed server is saved as the selection if it is still listed; the stored selection
        // then decides what connects.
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
            // Records the current event counter and time, so later events and the deadline are
            // measured from this start.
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

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back goes to the first tab first; on the first tab with the VPN running, the task moves
        // to the background instead of finishing.
        when {
            !::home.isInitialized -> super.onBackPressed()
            home.currentTab != 0 -> home.showTab(0)
            vpnRunning() -> moveTaskToBack(true)
            else -> super.onBackPressed()
        }
    }

    /**
     * Only an IllegalArgumentException from building the app routing plan is caught; its message,
     * or a default text, is shown and connecting stops.
     */
    private fun routingReady(): Boolean = try {
        CosmosRoutingPolicy.appPlan(this)
        true
    } catch (error: IllegalArgumentException) {
        showFeedback(
            error.message
                ?: "Проверьте настройки «Сайты и приложения»."
        )
        false
    }

    /**
     * Pending resets are stored per account epoch and subscription guid; without a subscription
     * there is none.
     */
    private fun deviceResetPending(): Boolean = currentSubscription()
        ?.let { item -> CosmosDeviceResetStore.exists(this, CosmosAccountStore.epoch(), item.guid) }
        ?: false

    private fun openDeviceReset() {
        showFeedback("Завершите сброс и загрузите серверы с новой ссылкой.")
        startActivity(
            Intent(this, CosmosDevicesActivity::class.java)
                .putExtra(EXTRA_SUBSCRIPTION_ID, currentSubscription()?.guid.orEmpty())
        )
    }

    /** Gives up on the service's answer once the transition's time has run out. */
    private suspend fun awaitServiceStateTimeout(remainingTime: Long) {
        delay(remainingTime)
        // Only when expire reports that the transition ran out is the delay shown;
        // changingConnection stays set while a server switch is still busy.
        if (connectionTransition.expire(SystemClock.elapsedRealtime())) {
            changingConnection = serverSwitch.busy.value == true
            showFeedback("Ответ VPN задерживается. Проверьте подключение или выберите другой сервер.")
            refresh()
        }
    }

    private fun awaitServiceState() {
        // Any earlier timeout is cancelled. When remaining returns null, no new timeout is armed.
        serviceStateTimeout?.cancel()
        val remainingTime = connectionTransition.remaining(SystemClock.elapsedRealtime()) ?: return
        serviceStateTimeout =
            lifecycleScope.launch { awaitServiceStateTimeout(remainingTime) }
    }

    fun openInformation(messages: Boolean) {
        startActivity(
            Intent(this, CosmosInformationActivity::class.java)
                .putExtra(EXTRA_OPEN_MESSAGES, messages)
                .putExtra(EXTRA_SUBSCRIPTION_ID, currentSubscription()?.guid.orEmpty())
        )
    }

    private fun openCabinet() {
        // Uses the account page derived from the subscription URL, or a fixed address when there
        // is no subscription or no page can be derived.
        CosmosBrowser.open(
            this,
            currentSubscription()?.subscription?.url?.let(CosmosSubscriptionLink::cabinetUrl)
                ?: "https://service.example/cabinet"
        )
    }

    private fun openRenewal(deviceLimit: Boolean = false) {
        val subscription = currentSubscription()
        // Without a subscription or an account, the login flow opens instead.
        if (subscription == null && !CosmosAccountStore.hasAccount()) {
            showImportDialog()
            return
        }
        startActivity(
            Intent(this, CosmosRenewalActivity::class.java)
                .putExtra(EXTRA_SUBSCRIPTION_ID, subscription?.guid.orEmpty())
                .putExtra(
                    EXTRA_PURCHASE_KIND,
                    if (deviceLimit) "device_limit" else "renewal"
                )
        )
    }

    private fun showTrialDialog() {
        // Only for a signed-in account, with editing allowed and the trial offered.
        if (!editingAllowed() || !CosmosAccountStore.hasAccount()) return
        if (trialState.presentation.value?.canActivate != true) return
        // An activation already in progress is resumed without asking for consent again.
        if (trialState.presentation.value?.pending == true) {
            // Resumes the pending activation without showing the consent dialog again.
            trialState.activate(true)
            return
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Попробовать Cosmos — 3 дня")
            .setNegativeButton("Не сейчас", null)
            .setPositiveButton("Активировать за 0 ₽", null).create()
        // The consent checkbox enables and disables the positive button.
        val consent = CosmosTrialConsentView(
            context = this,
            onTerms = { openTrialDocument("/offer") },
            onPrivacy = {
                openTrialDocument("/privacy")
            },
            onConsent = {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = it
            }
        )
        dialog.setView(ScrollView(this).apply { addView(consent) })
        dialog.setOnShowListener {
            // The button starts disabled. Replacing its click listener stops the dialog from
            // closing on its own, so it stays open until consent, editing and trial availability
            // all hold.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                isEnabled = false
                setOnClickListener {
                    if (consent.consent.isChecked && editingAllowed() &&
                        trialState.presentation.value?.canActivate == true
                    ) {
                        trialState.activate(true)
                        dialog.dismiss()
                    }
                }
            }
        }
        dialog.show()
    }

    private fun openTrialDocument(path: String) {
        CosmosBrowser.open(this, "https://service.example$path")
    }

    private fun showTelemetrySettings() {
        val enabled = CosmosTelemetry.enabled(this)
        AlertDialog.Builder(this).setTitle("Статистика приложения")
            .setMessage(
                "Помогает понимать, сколько устройств используют Cosmos и какие версии нужно поддерживать. При открытии приложения, раз в 6 часов и после обновления, отправляются случайный идентификатор установки, версия Cosmos, версия Android и тип устройства: телефон, планшет или телевизор. " +
                        "Почта, Telegram, ссылка подписки, история посещений и аппаратные идентификаторы не передаются. IP-адрес не сохраняется в статистике. Идентификатор не попадает в резервные копии; переустановка считается новой установкой. Статистику можно отключить без ограничений работы приложения.\n\n" +
                        "Сейчас: ${if (enabled) "включена" else "выключена"}"
            )
            .setPositiveButton(if (enabled) "Отключить" else "Включить") { _, _ ->
                CosmosTelemetry.setEnabled(this, !enabled)
                // Turning statistics on sends the foreground report right away; either way the
                // screen returns to tab 2.
                if (!enabled) CosmosTelemetry.onForeground(applicationContext)
                home.showTab(2)
            }.setNegativeButton("Закрыть", null).show()
    }

    private fun showAbout() {
        val notice = TextView(this).apply {
            textSize = 15f
            setPadding(dp(24), dp(8), dp(24), dp(12))
            // LinkMovementMethod makes the links in the HTML notice clickable.
            movementMethod = LinkMovementMethod.getInstance()
            text = Html.fromHtml(
                """
                <p><b>Cosmos</b> — независимая сборка клиента на основе открытых компонентов:</p>
                <p><a href="https://github.com/2dust/v2rayNG">v2rayNG</a> — GNU GPL v3<br>
                <a href="https://github.com/XTLS/Xray-core">Xray-core</a> — Mozilla Public License 2.0<br>
                <a href="https://github.com/heiher/hev-socks5-tunnel">hev-socks5-tunnel</a> — MIT License</p>
                <p>Изменённые исходники этой сборки поставляются в архиве вместе с APK.</p>
                <p>Необязательная статистика установок: случайный идентификатор, версия Cosmos и Android,
                тип устройства. Без почты, ссылки подписки и истории посещений. IP-адрес не сохраняется
                в статистике. Отключение: Настройки → Статистика приложения.</p>
                <p><a href="https://www.gnu.org/licenses/gpl-3.0.html">GNU GPL v3</a> ·
                <a href="https://www.mozilla.org/en-US/MPL/2.0/">MPL 2.0</a> ·
                <a href="https://github.com/heiher/hev-socks5-tunnel/blob/main/LICENSE">MIT</a></p>
                """.trimIndent(),
                Html.FROM_HTML_MODE_LEGACY
            )
        }
        AlertDialog.Builder(this).setTitle("О приложении").setView(ScrollView(this).apply {
            addView(
                notice
            )
        }).setPositiveButton("Закрыть", null)
            .setNeutralButton("Сведения о компонентах") { _, _ ->
                startActivity(
                    Intent(
                        this,
                        AboutActivity::class.java
                    )
                )
            }
            .show()
    }

    /**
     * Counts as running if either the model's running flag or the active-service check reports it.
     */
    private fun vpnRunning(): Boolean =
        mainModel.isRunning.value == true || CosmosVpnPresence.servicesActive()

    /**
     * Converts dp to pixels by screen density, truncating: 24 dp at density 2.75 gives 66.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
