/*
 * Exception whose message is the user-facing text, plus an optional error code.
 */
package com.belvetec.ang.util

class CosmosAuthException(val userMessage: String, val errorCode: String? = null) : Exception(userMessage)
