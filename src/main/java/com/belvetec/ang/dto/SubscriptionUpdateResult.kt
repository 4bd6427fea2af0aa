package com.belvetec.ang.dto

data class SubscriptionUpdateResult(
    val configCount: Int = 0,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val skipCount: Int = 0,
    /** A device-access error code from the subscription server, see CosmosDeviceAccessException. */
    val errorCode: String? = null,
)
