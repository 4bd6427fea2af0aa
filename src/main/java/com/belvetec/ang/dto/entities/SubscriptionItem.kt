package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    val remarks: String = "",
    val url: String = "",
    val enabled: Boolean = true,
    val addedTime: Long = System.currentTimeMillis(),
    val lastUpdated: Long = 0L,
    val autoUpdate: Boolean = false,
    val updateInterval: Long = 0L,
    val userAgent: String? = null,
    val allowInsecureUrl: Boolean = false,
    val filter: String? = null,
    /** Epoch seconds from Subscription-Userinfo; 0 means no end date, null means unknown. */
    val cosmosExpireSeconds: Long? = null,
    var cosmosLoginPending: Boolean = false,
)
