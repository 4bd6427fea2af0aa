/*
 * Hosts a login view and a registration view and swaps the activity content between them whenever
 * the view model's registering flag changes. User actions in either view call the view model, and
 * its challenge, busy, error and completed LiveData flow back into both views. The activity ends
 * with RESULT_OK either when the view model reports completion, carrying its message, or when the
 * TV pairing activity it launches returns RESULT_OK.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class CosmosLoginActivity : AppCompatActivity() {
    private lateinit var login: CosmosLoginView
    private lateinit var registration: CosmosRegistrationView
    private val model: CosmosLoginState by viewModels()

    /**
     * Only RESULT_OK from the pairing screen closes this activity, with no message extra; a
     * cancelled pairing leaves the login screen open.
     */
    private val televisionLogin =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                setResult(RESULT_OK)
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in place before any view is built.
        CosmosTheme.apply(this)
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while
        // credentials are on screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        CosmosTheme.applySystemBars(this)

        // The callbacks are positional: link login, e-mail and password login, cabinet page, open
        // registration, then TV pairing.
        login = CosmosLoginView(
            this,
            { model.login(link = it) },
            { email, password -> model.login(email = email, password = password) },
            { openSite("/cabinet") },
            { model.registrationScreen(true) },
            {
                televisionLogin.launch(
                    Intent(this, CosmosTvPairActivity::class.java)
                        .putExtra(CosmosTvPairActivity.EXTRA_RECEIVE, true),
                )
            },
        )
        registration = CosmosRegistrationView(
            this,
            model::startRegistration,
            model::verifyRegistration,
            {
                // Leaving registration puts the login view into the e-mail mode before the screen
                // switches back.
                login.setMode(CosmosLoginView.MODE_EMAIL)
                model.registrationScreen(false)
            },
            { openSite("/offer") },
            { openSite("/privacy") },
        ) { model.restartRegistration() }
        // Restores the tab saved in onSaveInstanceState; a fresh start uses the link mode.
        login.setMode(savedInstanceState?.getInt(SELECTED_TAB) ?: CosmosLoginView.MODE_LINK)

        // The padding includes the IME inset so fields stay above the keyboard, and the insets are
        // returned unconsumed.
        listOf(login, registration).forEach { view ->
            ViewCompat.setOnApplyWindowInsetsListener(view) { target, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.ime(),
                )
                target.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        setContentView(login)

        // Each switch wipes both views. requestApplyInsets is needed because the newly set view
        // has not yet received insets for its padding.
        model.registering.observe(this) { created ->
            login.wipeFields()
            registration.wipeFields()
            setContentView(if (created) registration else login)
            ViewCompat.requestApplyInsets(if (created) registration else login)
        }
        // A null challenge means the form step; otherwise the code-entry step is shown for the
        // stored e-mail.
        model.challenge.observe(this) { challenge ->
            if (challenge == null) registration.showForm() else registration.showCode(model.registrationEmail)
        }
        model.busy.observe(this) {
            login.setBusy(it)
            registration.setBusy(it)
        }
        model.error.observe(this) {
            login.showError(it)
            registration.showError(it)
        }
        // False values are ignored, so only a true completion wipes the fields and returns the
        // message.
        model.completed.observe(this) {
            if (!it) return@observe
            login.wipeFields()
            registration.wipeFields()
            setResult(RESULT_OK, Intent().putExtra(EXTRA_MESSAGE, model.completionMessage))
            finish()
        }
        // Back does nothing while busy. On the registration screen it returns to login instead of
        // finishing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (model.busy.value == true) return
                if (model.registering.value == true) {
                    model.registrationScreen(false)
                    return
                }
                login.wipeFields()
                finish()
            }
        })
    }

    private fun openSite(path: String) = CosmosBrowser.open(this, "https://vpn-service.example$path")

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(SELECTED_TAB, login.selectedMode)
        super.onSaveInstanceState(outState)
    }

    /**
     * Fields are also wiped here, so a destroy caused by a configuration change clears typed input
     * too.
     */
    override fun onDestroy() {
        login.wipeFields()
        registration.wipeFields()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_MESSAGE = "cosmos_notice"
        private const val SELECTED_TAB = "login_mode"
    }
}
