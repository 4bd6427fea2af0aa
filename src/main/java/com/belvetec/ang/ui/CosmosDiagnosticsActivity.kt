/*
 * Runs a diagnostics pass for one subscription and shows its report, keeping the run state in view
 * models so it outlives activity recreation. runChecks passes the internet, subscription and
 * device checks to the diagnostics state. The connection check waits until the core reports
 * running, then uses the main view model's real ping, whose result comes back through
 * connectionFinished. Report updates are rendered and their error codes forwarded, while a change
 * of account, subscription or selected server closes the screen.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosDiagnosticResult
import com.belvetec.ang.util.CosmosDiagnostics
import com.belvetec.ang.util.CosmosErrorReports
import com.belvetec.ang.util.CosmosPaymentAuth
import com.belvetec.ang.util.CosmosVpnPresence
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.viewmodel.MainViewModel

class CosmosDiagnosticsActivity : AppCompatActivity() {
    /**
     * Because this is a view model, a run already under way is not restarted when the activity is
     * recreated; onCreate checks started for that.
     */
    private val diagnostics: CosmosDiagnosticsState by viewModels()
    private val model: MainViewModel by viewModels()
    private lateinit var screen: CosmosDiagnosticsView
    private val subscriptionId: String
        get() = intent.getStringExtra("subscription_id").orEmpty()

    // Ties a report to the account, subscription and selected server it was made for.
    private fun identity(): String =
        CosmosAccountStore.epoch() + "|" + subscriptionId + "|" + MmkvManager.getSelectServer().orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        CosmosTheme.apply(this)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        CosmosTheme.applySystemBars(this)
        // The second callback is the run button: it stops a pass in progress and clears the
        // pending ping, otherwise it starts a new pass.
        screen = CosmosDiagnosticsView(this, { finish() }) {
            if (diagnostics.report.value?.running == true) {
                diagnostics.cancel()
                model.resetCurrentPing()
            } else {
                runChecks()
            }
        }
        ViewCompat.setOnApplyWindowInsetsListener(screen) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
            )
            // Pads for system bars and the keyboard so content is not drawn under them.
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        setContentView(screen)
        // A report made for another account, subscription or server closes the screen. A blank
        // scope is still rendered. Within one run each error code is sent only once.
        diagnostics.report.observe(this) { report ->
            if (diagnostics.scope.isBlank() || diagnostics.scope == identity()) {
                screen.render(report)
                // filter(reported::add) keeps a code only the first time the set accepts it. If
                // internet and devices both carry code X, it is sent once, and a later update
                // still holding X sends nothing.
                listOf(
                    report.internet,
                    report.subscription,
                    report.connection,
                    report.devices,
                )
                    .mapNotNull { it.code }
                    .distinct()
                    .filter(diagnostics.reported::add)
                    .forEach { CosmosErrorReports.report(applicationContext, it) }
            } else finish()
        }
        model.isRunning.observe(this) { running ->
            when {
                // The core came up while the connection check was waiting for it, so the check
                // starts now.
                running == true && diagnostics.waitingForCore -> startCoreCheck()
                // The core stopped after the connection check began, so the check is closed as a
                // warning instead of being left in "checking".
                running == false && !diagnostics.waitingForCore &&
                    diagnostics.report.value?.connection?.state == "checking" -> {
                    diagnostics.connectionFinished(
                        CosmosDiagnosticResult("warning", "Подключение остановлено во время проверки."),
                    )
                    model.resetCurrentPing()
                }
            }
        }
        model.currentPingResult.observe(this) { result ->
            if (model.currentPingBusy.value == true || result.isBlank()) {
                return@observe
            }
            diagnostics.connectionFinished(CosmosDiagnostics.connectionResult(result))
        }
        // isRunning has no value yet, so the view model starts listening for service broadcasts to
        // get one.
        if (model.isRunning.value == null) {
            model.startListenBroadcast()
        }
        if (!diagnostics.started) {
            runChecks()
        }
    }

    private fun runChecks() {
        val subscription = MmkvManager.decodeSubscription(subscriptionId)
        // Clears any earlier ping result so it cannot be taken as this run's connection result.
        model.resetCurrentPing()
        val app = applicationContext
        // The check lambdas capture the application context, not the activity. A missing
        // subscription passes a null url and user agent.
        diagnostics.start(
            identity(),
            CosmosVpnPresence.servicesActive(this),
            {
                CosmosDiagnostics.internet(app)
            },
            {
                CosmosDiagnostics.subscription(subscription?.url, subscription?.userAgent)
            },
            {
                CosmosDiagnostics.devices(
                    CosmosPaymentAuth.forSubscription(
                        CosmosAccountStore.token(),
                        subscription?.url,
                    ),
                )
            },
        )
        if (diagnostics.waitingForCore) {
            // If the core already runs, the check starts at once. Otherwise it waits for the
            // isRunning observer to see true.
            if (model.isRunning.value == true) {
                startCoreCheck()
            } else {
                MessageUtil.sendMsg2Service(this, CoreServiceManager.MSG_REGISTER_CLIENT, "")
            }
        }
    }

    private fun startCoreCheck() {
        // Reached both from runChecks and from the isRunning observer.
        diagnostics.coreStarted()
        model.testCurrentServerRealPing()
    }

    override fun onResume() {
        super.onResume()
        // Applies the same scope rule as the report observer, for changes made while the screen
        // was hidden.
        if (diagnostics.scope.isNotBlank() && diagnostics.scope != identity()) {
            finish()
        }
    }

    override fun onStop() {
        // A configuration change keeps the run going. Leaving the screen cancels the run.
        if (!isChangingConfigurations) {
            diagnostics.cancel()
            model.resetCurrentPing()
        }
        super.onStop()
    }
}
