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
     * Registered as a property initializer, because activity result launchers must be registered
     * before the activity is started.
     */
    private val userImportLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) subscriptionViewModel.reload()
        }
    private lateinit var home: CosmosHomeView
    lateinit var connectionTransition: CosmosConnectionTransition
    private var serviceStateTimeout: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CosmosAccountStore.load(this)
        // This is created before the account checks return early, so the lateinit property is
        // always set. It starts active when the model already reports the service running.
        connectionTransition = CosmosConnectionTransition(mainModel.isRunning.value == true)
        trialState.attach(mainModel)
        // Without an account, the deep link is passed on to activation. Returning here leaves home
        // uninitialised, and onBackPressed guards against that.
        if (!CosmosAccountStore.hasAccount()) {
            openActivation(intent?.dataString, clearTask = true)
            return
        }
        // An account that exists but is not activated opens the cabinet as well as activation.
        if (!CosmosAccountStore.isActivated(this)) {
            openCabinet()
            openActivation(null, clearTask = true)
            return
        }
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
                    // Tab 2 is settings. Intents open tab 1 for messages, and a running connection
                    // forces tab 0.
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
        // Both catalog and prepared updates set the trial subscription, so whichever arrives last
        // wins.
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
        if (connectionTransition.active) awaitServiceState()
        mainModel.subscriptionsUpdateResult.observe(this) { result ->
            QSTileService.requestListeningState(applicationContext)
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
            // last issued running value.
            if (running && connectionTransition.changed(mainModel.isRunning.lastIssuedValue())) {
                serviceStateTimeout?.cancel()
                startVpnDone()
            }
        }
        mainModel.startListenBroadcast()
        intent?.let(::handleIntent)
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
        // The onCreate gate is repeated on every resume, so the home screen is not left showing
        // without an activated account.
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
        // The timeout job is cancelled before super so it cannot fire against a destroyed
        // activity.
        serviceStateTimeout?.cancel()
        CosmosDeviceResetStore.clear()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            !::home.isInitialized -> super.onBackPressed()
            home.currentTab != 0 -> selectTab(0)
            // While the VPN is running, back only hides the task instead of finishing the
            // activity.
            vpnRunning() -> moveTaskToBack(true)
            else -> super.onBackPressed()
        }
    }

    override fun startV2Ray() {
        // If begin refuses the request, nothing is changed, not even the running indicator.
        if (!connectionTransition.begin(SystemClock.elapsedRealtime())) return
        // A null running state shows the connection as in progress until the service reports back.
        home.setRunning(null)
        serviceStateTimeout?.cancel()
        if (!editingAllowed()) {
            showFeedback("Дождитесь конца категорий и обновления")
            awaitServiceState()
            return
        }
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
                    // Leaving for the overlay settings ends this attempt, so the user has to start
                    // again once permission is granted.
                    connectionTransition.abort()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> connectionTransition.abort() }
                .setOnDismissListener {
                    // Dismiss also fires after either button, so the pending check keeps abort
                    // from running a second time.
                    if (connectionTransition.pending) connectionTransition.abort()
                }.show()
            return
        }
        if (!routingReady()) {
            connectionTransition.abort()
            return
        }
        (if (SettingsManager.isVpnMode()) Utils.prepareVpnService(this) else null)?.let {
            // The transition waits for the permission result instead of starting the service here.
            connectionTransition.awaitPermission()
            requestVpnPermission.launch(it)
            return
        }
        startVpnDone()
    }

    override fun stopService() {
        // A blocked edit and a refused transition get the same message. The timeout is re-armed
        // only when a transition is still pending.
        if (!editingAllowed() || !connectionTransition.begin(SystemClock.elapsedRealtime())) {
            showFeedback("Дождитесь конца категорий и обновления")
            if (connectionTransition.pending) awaitServiceState()
            return
        }
        home.setRunning(null)
        serviceStateTimeout?.cancel()
        // The service is stopped and then started again through startV2Ray, so this path acts as a
        // restart.
        V2RayServiceManager.stopVService(this)
        startV2Ray()
    }

    private fun startVpnDone() {
        V2RayServiceManager.startVService(this)
        awaitServiceState()
        showFeedback("Подключение Cosmos запущено")
    }

    /**
     * Only IllegalArgumentException is turned into feedback. Its message is shown, with generic
     * text when the message is null. Other exceptions propagate.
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

    private fun awaitServiceState() {
        serviceStateTimeout?.cancel()
        // A null remaining time arms nothing, and any earlier timeout stays cancelled. Only one
        // timeout job is held at a time.
        val remainingTime = connectionTransition.remaining(SystemClock.elapsedRealtime()) ?: return
        serviceStateTimeout =
            lifecycleScope.launch { awaitServiceStateTimeout(remainingTime, this@CosmosActivity) }
    }

    /**
     * The account gate is repeated because new intents can arrive while the activity is already
     * open. When both extras are set, messages win over the instruction.
     */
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
            intent.getBooleanExtra(EXTRA_OPEN_MESSAGES, false) -> selectTab(1)

            intent.getBooleanExtra(EXTRA_OPEN_INSTRUCTION, false) -> openInformation(false)
        }
    }

    fun openInformation(messages: Boolean) {
        startActivity(
            Intent(this, CosmosInformationActivity::class.java)
                .putExtra(EXTRA_OPEN_MESSAGES, messages)
                .putExtra(EXTRA_SUBSCRIPTION_ID, currentSubscription()?.guid.orEmpty())
        )
    }

    private fun openCabinet() {
        CosmosBrowser.open(
            this,
            currentSubscription()?.subscription?.url?.let(CosmosSubscriptionLink::cabinetUrl)
                ?: "https://service.example/cabinet"
        )
    }

    private fun openRenewal(deviceLimit: Boolean = false) {
        val subscription = currentSubscription()
        // Renewal still opens without a subscription if an account exists, passing an empty id.
        // Import is offered only when there is neither.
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
        if (!editingAllowed() || !CosmosAccountStore.hasAccount()) return
        // Nothing happens unless the current presentation allows activation.
        if (trialState.presentation.value?.canActivate != true) return
        // An activation already in progress is resumed without asking for consent again.
        if (trialState.presentation.value?.pending == true) {
            trialState.activate(true)
            return
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Попробовать Cosmos — 3 дня")
            .setNegativeButton("Не сейчас", null)
            .setPositiveButton("Активировать за 0 ₽", null).create()
        val consent = CosmosTrialConsentView(
            context = this,
            onTerms = { openTrialDocument("/offer") },
            onPrivacy = {
                openTrialDocument("/privacy")
            },
            onConsentChanged = {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = it
            }
        )
        dialog.setView(ScrollView(this).apply { addView(consent) })
        // The button is given a null listener when built and its click handler is replaced here,
        // so a click that fails the checks leaves the dialog open instead of closing it. The
        // button starts disabled until consent is ticked.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                isEnabled = false
                setOnClickListener {
                    // Trial state is checked again at click time, because the presentation can
                    // change while the dialog stays open.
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
                // Only when statistics are being switched on is a foreground event reported right
                // away.
                if (!enabled) CosmosTelemetry.onForeground(applicationContext)
                home.showTab(2)
            }.setNegativeButton("Закрыть", null).show()
    }

    private fun showAbout() {
        val notice = TextView(this).apply {
            textSize = 15f
            setPadding(dp(24), dp(8), dp(24), dp(12))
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
     * The connection counts as running if either the model or the service presence check reports
     * it.
     */
    private fun vpnRunning(): Boolean =
        mainModel.isRunning.value == true || CosmosVpnPresence.servicesActive()

    /**
     * Fractions are truncated. For example, 24 dp at density 2.75 gives 66 px, and 5 dp at 1.5
     * gives 7.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
