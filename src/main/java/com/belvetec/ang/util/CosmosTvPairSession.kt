package com.belvetec.ang.util

/** A TV pairing session as the server reports it; the link arrives only once the phone approved. */
data class CosmosTvPairSession(
    val status: String,
    val code: String,
    val expiresAt: Long,
    val subscriptionUrl: String?,
)
