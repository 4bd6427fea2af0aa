package com.belvetec.ang.ui

import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.CosmosAccountAccess
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosAccountApi
import com.belvetec.ang.util.CosmosVpnPresence

/**
 * Every thrown error becomes a failed Result, never an escaping exception.
 */
internal suspend fun CosmosRenewalActivity.checkSubscriptionRefresh(): Result<Unit> = runCatching {
    val accountToken = auth.accountToken
    if (accountToken == null) {
        // Without an account token the stored subscription is updated directly.
        val legacy = MmkvManager.decodeSubscriptions().firstOrNull {
            it.guid == subscriptionId && it.subscription.url == auth.subscriptionUrl
        } ?: error("Account changed")
        CosmosAccountStore.locked {
            // A stale check or active VPN services abort before any subscription update.
            if (!current() || CosmosVpnPresence.servicesActive()) error("Check failed.")
        }
        if (AngConfigManager.updateConfigViaSub(legacy, true).successCount <= 0) {
            error("Check failed.")
        }
    } else {
        val refreshed = CosmosAccountApi.account(accountToken)
        if (refreshed.subscriptionUrl == null) error("Check failed.")
        // Taken before install; an older lastUpdated means install did not refresh.
        val startedAt = System.currentTimeMillis()
        if (!current()) error("Check failed.")
        CosmosAccountAccess.install(refreshed, epoch)
        val id = MmkvManager.decodeSettingsString("cosmos_subscription_id").orEmpty()
        // A missing subscription reads as zero and so fails the check.
        if ((MmkvManager.decodeSubscription(id)?.lastUpdated ?: 0L) < startedAt) {
            error("Check failed.")
        }
    }
}
