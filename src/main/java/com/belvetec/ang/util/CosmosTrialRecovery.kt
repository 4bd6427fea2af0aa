/*
 * Returns the stored account session when a pending trial reports subscription_active and that
 * session has a subscription URL; otherwise activates.
 */
package com.belvetec.ang.util

object CosmosTrialRecovery {
    inline fun resolve(pending: Boolean, readStatus: () -> CosmosTrialStatus, readAccount: () -> CosmosAccountSession?, activate: () -> CosmosAccountSession?): CosmosAccountSession? {
        val recovered = if (pending && readStatus().reason == "subscription_active") readAccount() else null
        return recovered?.subscriptionUrl?.let { recovered } ?: activate()
    }
}
