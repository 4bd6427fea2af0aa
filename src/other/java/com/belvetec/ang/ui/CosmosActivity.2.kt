package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.util.CosmosAutoPick
import com.belvetec.ang.util.CosmosServerPresentation
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CosmosActivity : HelperBaseActivity() {
    private var observedSwitchBusy: Boolean = false
    private lateinit var home: CosmosHomeView
    internal var loginOpening: Boolean = false
    internal var changingConnection: Boolean = false
    internal var awaitingVpnPermission: Boolean = false
    private var serviceStateTimeout: Job? = null
    internal var browseSelection: String? = null
    private var feedbackMessage: String? = null
    private val summaries = mutableMapOf<String, CosmosServerPresentation.Summary>()
    private val favoriteFingerprints = mutableMapOf<String, String>()
    internal var connectionTransition = CosmosConnectionTransition()

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra("show_servers", false)) {
            // Removing the flag keeps the intent stored by setIntent from reopening the servers
            // tab if it is read again later.
            intent.removeExtra("show_servers")
            loadSubscription()
            home.showTab(1)
            refresh()
        }
    }

    /**
     * The transition phase, baseline counter and deadline are saved so an in-flight connection
     * change survives recreation of the activity.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("cosmos_tab", home.currentTab)
        outState.putBoolean("cosmos_login_open", loginOpening)
        outState.putBoolean("cosmos_changing_vpn", changingConnection)
        outState.putBoolean("cosmos_awaiting_vpn_permission", awaitingVpnPermission)
        outState.putString("cosmos_browse_server", browseSelection)
        outState.putString("cosmos_connection_phase", connectionTransition.phase.name)
        outState.putInt("cosmos_connection_counter", connectionTransition.baselineCounter)
        outState.putLong("cosmos_connection_deadline", connectionTransition.deadlineMs)
        super.onSaveInstanceState(outState)
    }

    private fun onRunningChanged(running: Boolean) {
        serverSwitch.observeRunning(running, mainModel.activeServerId)
        if (!running) {
            mainModel.resetCurrentPing()
        }
        // While VPN permission is pending or a server switch is busy, those flows own
        // changingConnection, so connection events are not applied to the transition yet.
        if (!awaitingVpnPermission && serverSwitch.busy.value != true) {
            connectionTransition.observe(
                mainModel.connectionEventCounter,
                mainModel.lastConnectionEvent
            )
            changingConnection = connectionTransition.busy
            if (!connectionTransition.busy) {
                // The timeout only guards a busy transition; once it settles, the pending job must
                // not fire.
                serviceStateTimeout?.cancel()
                serviceStateTimeout = null
            }
        }
        refresh()
    }

    private fun onSwitchBusyChanged(busy: Boolean) {
        // A false-to-false notification leaves changingConnection alone. When the switch finishes,
        // the flag stays true if the connection transition is still busy.
        if (busy || observedSwitchBusy) changingConnection = busy || connectionTransition.busy
        observedSwitchBusy = busy
        refresh()
    }

    private fun onServerFeedback(message: String) {
        if (message.isNotBlank()) showFeedback(message)
    }

    private fun onAutoPickResult(result: CosmosAutoPick.Result?) {
        if (result != null) {
            lifecycleScope.launch { applyAutoPick(result) }
        }
    }

    private fun onOptionalFeedback(message: String?) {
        if (!message.isNullOrBlank()) showFeedback(message)
    }

    private fun onSubscriptionBusyChanged(busy: Boolean) {
        if (!busy) {
            loadSubscription()
        }
        refresh()
    }

    private fun onSubscriptionFeedback(message: String) {
        if (message.isNotBlank()) showFeedback(message)
    }

    private fun onActivationBusyChanged(busy: Boolean) {
        if (!busy) {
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
        logoutState.observeStopped(counter)
        serverSwitch.observeStopped(counter)
    }

    private fun onLogoutFeedback(message: String) {
        if (message.isNotBlank()) showFeedback(message)
    }

    // Clears all per-account state once logout has finished and returns to the login screen.
    private fun onLogoutCompleted(completed: Boolean) {
        if (completed) {
            // Resetting completed first makes this cleanup run once per logout, even if the value
            // is delivered again.
            logoutState.completed.value = false
            summaries.clear()
            favoriteFingerprints.clear()
            feedbackMessage = ""
            mainModel.resetCurrentPing()
            browseSelection = ""
            // An empty id detaches the main model from the previous account before the
            // subscription is reloaded.
            mainModel.subscriptionIdChanged("")
            loadSubscription()
            openLogin()
        }
    }
}
