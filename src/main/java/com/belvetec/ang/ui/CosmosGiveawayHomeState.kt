/*
 * Loads the giveaway list on the IO dispatcher. If an authenticated request fails with one of four
 * auth-related error codes, it retries once without credentials; other errors, and errors from the
 * anonymous retry, propagate.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosAuthException
import com.belvetec.ang.util.CosmosGiveaway
import com.belvetec.ang.util.CosmosGiveaways
import com.belvetec.ang.util.CosmosPaymentAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal open class CosmosGiveawayHomeState : CosmosGiveawaysState() {
    protected open suspend fun request(auth: CosmosPaymentAuth?): List<CosmosGiveaway> = withContext(Dispatchers.IO) {
        CosmosGiveaways.load(auth)
    }

    override suspend fun fetch(auth: CosmosPaymentAuth?, joinId: String?): List<CosmosGiveaway> {
        // Only the unfiltered list is handled here: a non-null joinId throws
        // IllegalArgumentException.
        require(joinId == null)
        return try {
            request(auth)
        } catch (exception: CosmosAuthException) {
            if (auth == null ||
                exception.errorCode !in setOf("account_required", "session_expired", "invalid_token", "subscription_invalid")
            ) {
                throw exception
            }
            request(null)
        }
    }
}
