package com.belvetec.ang.ui

import android.os.SystemClock
import kotlinx.coroutines.delay

private class CosmosActivityAwaitServiceState(
    private val remaining: Long,
    private val activity: CosmosActivity
) {
    suspend fun execute() {
        delay(remaining)
        // Acts only when expire reports, for the current elapsed time, that the pending transition
        // has run out.
        if (activity.connectionTransition.expire(SystemClock.elapsedRealtime())) {
            activity.changingConnection = activity.serverSwitch.busy.value == true
            activity.showFeedback("Ответ VPN задерживается. Проверьте подключение или выберите другой сервер.")
            activity.refresh()
        }
    }
}
