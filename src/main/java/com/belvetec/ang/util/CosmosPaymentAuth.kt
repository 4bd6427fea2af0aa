/*
 * Picks the credential that payment requests carry: the account token when it is non-blank,
 * otherwise a validated subscription URL.
 */
package com.belvetec.ang.util

import com.google.gson.JsonObject

class CosmosPaymentAuth(
    val accountToken: String?,
    val subscriptionUrl: String?,
) {
    fun body(): JsonObject = JsonObject().apply {
        if (!accountToken.isNullOrBlank()) {
            addProperty("accountToken", accountToken)
        } else {
            // With no token and a URL that fails validation, requireNotNull throws
            // IllegalArgumentException.
            addProperty("subscriptionUrl", requireNotNull(CosmosSubscriptionLink.validate(subscriptionUrl.orEmpty())))
        }
    }

    fun identity(): String = accountToken?.ifBlank { null } ?: subscriptionUrl.orEmpty()

    companion object {
        fun forSubscription(token: String?, selectedUrl: String?): CosmosPaymentAuth? {
            // A non-null selected URL takes precedence; if it is invalid the result is null,
            // without falling back to the token.
            selectedUrl?.let { return CosmosSubscriptionLink.validate(it)?.let { url -> CosmosPaymentAuth(null, url) } }
            return token?.takeIf { it.isNotBlank() }?.let { CosmosPaymentAuth(it, null) }
        }
    }
}
