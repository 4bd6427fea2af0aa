/*
 * Installs a logged-in account into local storage in two locked phases around a network update. A
 * stored subscription with the account's URL is reused, or a new one is created and flagged
 * cosmosLoginPending. The first phase saves it, updateConfigViaSub then runs without the lock, and
 * the second phase clears the flag, chooses a server and records the active subscription and
 * token. Both phases check that the given epoch is still current and that no VPN service runs.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.CosmosAccountSession
import com.belvetec.ang.util.CosmosVpnPresence
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object CosmosAccountAccess {
    suspend fun install(account: CosmosAccountSession, epoch: String): CosmosAccountInstallResult {
        currentCoroutineContext().ensureActive()
        // Prepare the subscription record first; only the current epoch may adopt it.
        val cache = account.subscriptionUrl?.let { url ->
            MmkvManager.decodeSubscriptions().firstOrNull { it.subscription.url == url } ?: SubscriptionCache(
                Utils.getUuid(),
                SubscriptionItem(remarks = "Cosmos", url = url, userAgent = "v2rayNG/1.10.0", cosmosLoginPending = true),
            )
        }
        CosmosAccountStore.locked {
            check(epoch == CosmosAccountStore.epoch() && !CosmosVpnPresence.servicesActive())
            cache?.let { MmkvManager.encodeSubscription(it.guid, it.subscription) }
        }
        val update = cache?.let { AngConfigManager.updateConfigViaSub(it, true) }
        currentCoroutineContext().ensureActive()
        CosmosAccountStore.locked {
            check(epoch == CosmosAccountStore.epoch() && !CosmosVpnPresence.servicesActive())
            if (cache != null) {
                // A missing record means a logout or a newer login removed it between the two
                // phases, so the install fails instead of recreating it.
                val current = MmkvManager.decodeSubscription(cache.guid) ?: throw IllegalStateException("Account changed")
                current.cosmosLoginPending = false
                MmkvManager.encodeSubscription(cache.guid, current)
            }
            val servers = cache?.guid?.let(MmkvManager::decodeServerList) ?: emptyList()
            val selected = MmkvManager.getSelectServer().orEmpty()
            // Keeps the current selection if it belongs to this subscription, otherwise takes its
            // first server, or empty when it has none.
            MmkvManager.setSelectServer(if (selected in servers) selected else servers.firstOrNull().orEmpty())
            MmkvManager.encodeSettings(CosmosAccountStore.ACTIVE_SUB, cache?.guid.orEmpty())
            MmkvManager.encodeSettings(CosmosAccountStore.ACCOUNT_TOKEN, account.token)
        }
        return CosmosAccountInstallResult(cache != null, update)
    }
}
