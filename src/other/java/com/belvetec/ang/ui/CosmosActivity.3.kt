package com.belvetec.ang.ui

import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.util.CosmosErrorReports
import com.belvetec.ang.util.CosmosMessages
import com.belvetec.ang.util.CosmosRemoteConfig
import com.belvetec.ang.util.CosmosSubscriptionReminders
import com.belvetec.ang.util.CosmosTelemetry
import com.belvetec.ang.util.CosmosUpdateNotifications
import com.belvetec.ang.util.CosmosVpnPresence
import com.belvetec.ang.util.MessageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CosmosActivity : HelperBaseActivity() {
    private lateinit var home: CosmosHomeView
    private var changingConnection = false
    private var awaitingVpnPermission = false
    private var loginOpening = false
    private var listening = false
    private var giveawayRefreshJob: Job? = null
    private var accessRefreshJob: Job? = null

    override fun onResume() {
        super.onResume()
        // Both loops run in lifecycleScope, which outlives a pause, so the old job is cancelled
        // first; otherwise every resume would add another loop.
        giveawayRefreshJob?.cancel()
        // The first giveaway refresh is forced, then an unforced one runs every 30 seconds.
        giveawayRefreshJob = lifecycleScope.launch {
            refreshGiveaways(force = true)
            while (true) {
                delay(30_000L)
                refreshGiveaways()
            }
        }
        accessRefreshJob?.cancel()
        // Waits 60 seconds before the first pass, because the listening branch below already
        // refreshes devices on resume.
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
        lifecycleScope.launch {
            CosmosMessages.refresh(applicationContext)
            // Waits until resumed again after the network refresh; the message is marked seen
            // before showing, so it appears at most once even if dismissed.
            lifecycle.withResumed {
                val message = CosmosMessages.read(this@CosmosActivity).firstOrNull { !CosmosMessages.seen(this@CosmosActivity, it) } ?: return@withResumed
                if (!isFinishing && !loginOpening) {
                    CosmosMessages.markSeen(this@CosmosActivity, message)
                    AlertDialog.Builder(this@CosmosActivity)
                        .setTitle(message.title)
                        .setMessage(message.body)
                        .setPositiveButton("Понятно", null)
                        .setNeutralButton("Все сообщения") { _, _ -> openMessages() }
                        .show()
                }
            }
        }
        updates.refreshCache()
        updates.check()
        lifecycleScope.launch(Dispatchers.IO) { CosmosRemoteConfig.refresh(applicationContext) }
        if (listening) {
            // Clears the running flag only when no connection change or VPN permission request is
            // in progress and no service is active.
            if (!changingConnection && !awaitingVpnPermission && !CosmosVpnPresence.servicesActive()) { mainModel.isRunning.value = false }
            // Register this activity as a client of the running service
            MessageUtil.sendMsg2Service(this, 1, "")
            loadSubscription()
            refreshDevices(force = true)
            // With no subscription and no logout underway: open login without an account,
            // otherwise reload the account.
            if (currentSubscription() == null && logoutState.busy.value != true) {
                if (!CosmosAccountStore.hasAccount()) {
                    openLogin()
                } else if (!loginOpening && editingAllowed()) {
                    accountState.refresh()
                }
            } else if (logoutState.busy.value != true && CosmosAccountStore.hasAccount()) {
                trialState.checkAvailability(fresh = true)
            }
        }
        lifecycleScope.launch {
            lifecycle.withResumed {
                val notifications = CosmosUpdateNotifications
                // POST_NOTIFICATIONS is a runtime permission only from API 33;
                // claimPermissionPrompt is last, so it is called only when every other check
                // passes.
                if (!isFinishing && !loginOpening && !awaitingVpnPermission && Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this@CosmosActivity, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && notifications.claimPermissionPrompt(this@CosmosActivity)) {
                    AlertDialog.Builder(this@CosmosActivity)
                        .setTitle("Сообщать о новых версиях Cosmos?")
                        .setMessage("Пришлём одно уведомление о новой версии. По нажатию можно посмотреть изменения и скачать обновление.")
                        .setPositiveButton("Разрешить") { _, _ -> notifications.requestPermission(this@CosmosActivity) }
                        .setNegativeButton("Позже", null)
                        .show()
                }
            }
        }
    }

    private fun createContent() {
        home = CosmosHomeView(this, { refresh() }, { openLogin() })
        // Pads for system bars and the keyboard, and returns the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(home) { view, insets -> val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()); view.setPadding(bars.left, bars.top, bars.right, bars.bottom); insets }
        setContentView(home)
    }
}
