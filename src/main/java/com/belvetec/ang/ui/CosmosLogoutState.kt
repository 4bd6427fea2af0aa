/*
 * Runs the account sign-out flow for the UI and reports progress through the busy, completed and
 * error LiveData. logout seeds a CosmosLogoutGate with whether the VPN seems to be running and the
 * caller's counter, stops the VPN service, and polls the gate until it allows clearing. Only then
 * does it clear the local account and notify the server. While a logout is in flight,
 * observeStopped forwards counters to that gate.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.AngApplication
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.util.CosmosAccountApi
import com.belvetec.ang.util.CosmosLogoutGate
import com.belvetec.ang.util.CosmosVpnPresence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CosmosLogoutState : ViewModel() {
    val busy = MutableLiveData(false)
    val completed = MutableLiveData(false)
    val error = MutableLiveData("")

    private var gate: CosmosLogoutGate? = null

    fun observeStopped(counter: Int) {
        gate?.observe(counter)
    }

    fun logout(runningHint: Boolean, currentCounter: Int) {
        // Ignores repeat taps while a logout is running, so only one gate and one polling loop
        // exist at a time.
        if (busy.value == true) return
        busy.value = true
        error.value = ""
        viewModelScope.launch {
            val stopped = runCatching {
                gate = CosmosLogoutGate(
                    runningHint || CosmosVpnPresence.servicesActive(),
                    currentCounter
                )

                // Stop the VPN service, then poll until the gate allows clearing the account.
                CoreServiceManager.stopVService(AngApplication.application)

                var safe = false
                // 40 attempts at 250 ms each give the gate about 10 seconds.
                for (attempt in 0 until 40) {
                    if (gate!!.canClear(CosmosVpnPresence.servicesActive())) {
                        safe = true
                        break
                    }
                    delay(250)
                }
                // Throws if the gate never allowed clearing, which skips the account clear and
                // turns the run into a failure below.
                check(safe)

                withContext(Dispatchers.IO) {
                    // The token is read before the local clear so the server call can still use
                    // it.
                    val token = CosmosAccountStore.token()
                    CosmosAccountStore.clearLocalAccount()
                    if (token.isNotBlank()) {
                        // A failed server logout is swallowed; once the local account is cleared,
                        // the logout counts as completed.
                        runCatching { CosmosAccountApi.logout(token) }
                    }
                }
            }
            // Dropping the gate makes later observeStopped calls do nothing.
            gate = null
            busy.value = false
            stopped.onSuccess { completed.value = true }
                .onFailure {
                    error.value = "Не удалось завершить выход. Отключите соединение и повторите."
                }
        }
    }
}
