/*
 * Runs a two-phase server switch for the UI: it stops the current connection, waits until it is
 * down, then starts the chosen server and waits for confirmation. switch starts this sequence in
 * viewModelScope. observeStopped and observeRunning are called from outside and update the gate
 * and the confirmed flag that the polling loops read. busy and message report progress as
 * LiveData. The function-typed fields wrap the service and store calls and are internal so they
 * can be replaced.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.AngApplication
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosLogoutGate
import com.belvetec.ang.util.CosmosVpnPresence
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CosmosServerSwitchState : ViewModel() {
    val busy = MutableLiveData(false)
    val message = MutableLiveData("")
    private var target = ""
    private var gate: CosmosLogoutGate? = null
    private var starting = false
    private var confirmed = false
    internal var active: () -> Boolean = { CosmosVpnPresence.servicesActive() }
    /**
     * A switch stays valid only while the account epoch is unchanged, the server config still
     * belongs to the given subscription, and that subscription is not waiting for login. A missing
     * config or subscription fails the check.
     */
    internal var valid: (String, String, String) -> Boolean = { epoch, subId, guid ->
        epoch == CosmosAccountStore.epoch() && MmkvManager.decodeServerConfig(guid)?.subscriptionId == subId &&
            MmkvManager.decodeSubscription(subId)?.cosmosLoginPending == false
    }
    internal var stop: () -> Unit = { CoreServiceManager.stopVService(AngApplication.application) }
    internal var start: (String) -> Unit = { guid -> CoreServiceManager.startVService(AngApplication.application, guid) }

    /**
     * Passes the counter to the current gate. It does nothing when no switch is running, because
     * gate is null then.
     */
    fun observeStopped(counter: Int) {
        gate?.observe(counter)
    }

    fun observeRunning(vpn: Boolean, id: String) {
        // Confirmation counts only after the start phase has begun, with VPN up, and for the
        // target id, so a report from the old server cannot finish the switch.
        if (starting && vpn && id == target) confirmed = true
    }

    fun switch(epoch: String, subscription: String, id: String, baseline: Int) {
        // A second call while busy is ignored.
        if (busy.value == true || !valid(epoch, subscription, id)) return
        target = id
        starting = false
        confirmed = false
        busy.value = true
        message.value = "Отключаем текущий сервер…"
        // Each switch gets a new gate, seeded with the caller's baseline.
        gate = CosmosLogoutGate(true, baseline)
        viewModelScope.launch {
            try {
                stop()
                var stopped = false
                // Poll up to 48 times, 250 ms apart, for the old connection to go down.
                for (attempt in 0 until 48) {
                    if (!valid(epoch, subscription, id)) error("Check failed.")
                    if (gate!!.canClear(active())) {
                        stopped = true
                        break
                    }
                    delay(250L)
                }
                // On timeout this throws while starting is still false, which selects the
                // disconnect-failure message.
                check(stopped) { "stop_timeout" }
                if (!valid(epoch, subscription, id) || active()) error("Check failed.")
                starting = true
                message.value = "Подключаем выбранный сервер…"
                start(id)
                // Poll up to 48 times, 250 ms apart (about 12 s), for the new connection to be
                // confirmed.
                var attempt = 0
                while (attempt < 48 && !confirmed) {
                    if (!valid(epoch, subscription, id)) error("Check failed.")
                    delay(250L)
                    attempt++
                }
                check(confirmed) { "start_timeout" }
                message.value = "Сервер переключён."
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as a failed switch.
                throw e
            } catch (_: Exception) {
                message.value = if (starting) {
                    "Не удалось подтвердить подключение. Выберите сервер и повторите подключение."
                } else {
                    "Не удалось завершить отключение. Текущий сервер не заменён; повторите попытку."
                }
            } finally {
                // Runs on every outcome, so observeStopped stops reaching the gate and a new
                // switch can begin.
                gate = null
                starting = false
                busy.value = false
            }
        }
    }
}
