/*
 * Commits a fetched subscription only if the stored item is still enabled and unchanged from the
 * requested snapshot; otherwise it reports failure without touching profiles. Zero replaced
 * profiles counts as a skip and nothing is persisted.
 */
package com.belvetec.ang.util

import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.entities.SubscriptionItem

object CosmosSubscriptionCommit {
    fun apply(
        requested: SubscriptionItem,
        current: SubscriptionItem?,
        expireSeconds: Long?,
        now: Long,
        replaceProfiles: () -> Int,
        persist: (SubscriptionItem) -> Unit
    ): SubscriptionUpdateResult {
        if (current == null || !current.enabled || current.url != requested.url || current.lastUpdated != requested.lastUpdated || current.userAgent != requested.userAgent || current.allowInsecureUrl != requested.allowInsecureUrl || current.filter != requested.filter || current.cosmosLoginPending != requested.cosmosLoginPending) return SubscriptionUpdateResult(failureCount = 1)
        val updated = replaceProfiles()
        if (updated <= 0) return SubscriptionUpdateResult(skipCount = 1)
        // maxOf keeps lastUpdated strictly increasing: with now 100 and a stored 150, it becomes
        // 151.
        persist(current.copy(lastUpdated = maxOf(now, current.lastUpdated + 1), cosmosExpireSeconds = expireSeconds))
        return SubscriptionUpdateResult(updated, 1)
    }
}
