package com.belvetec.ang.ui

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosAutoPick

private class CosmosActivityAutoPickInvoke(
    private val activity: CosmosActivity,
    private val result: CosmosAutoPick.Result
) : () -> Unit {
    override fun invoke() {
        // Skip if a newer result has already replaced this one in the model.
        if (activity.mainModel.autoSelection.value != result) return
        activity.mainModel.autoSelection.value = null
        // The result is cleared before these checks, so a changed scope or locked editing drops it
        // rather than retrying later.
        if (result.scope != activity.autoPickScope() || !activity.editingAllowed()) return
        val selectedId = result.serverId
        if (selectedId != null && activity.mainModel.serversCache.any { it.guid == selectedId }) {
            activity.browseSelection = selectedId
            MmkvManager.setSelectServer(selectedId)
            activity.showFeedback("Выбран самый быстрый из ответивших серверов. Подключаемся…")
            activity.toggleVpn()
            return
        }
        activity.showFeedback("За 8 секунд серверы не ответили. Проверьте интернет, повторите подбор для следующих серверов или выберите вручную.")
    }
}
