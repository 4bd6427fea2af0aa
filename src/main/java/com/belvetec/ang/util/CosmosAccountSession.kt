/*
 * Pairs a token string with a subscription URL that may be null.
 */
package com.belvetec.ang.util

class CosmosAccountSession(val token: String, val subscriptionUrl: String?)
