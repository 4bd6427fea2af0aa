/*
 * Value holding a pairing code, seconds, message, expiry flag and optional subscription URL.
 */
package com.belvetec.ang.ui

data class CosmosTvPairReport(
    val code: String = "",
    val seconds: Long = 0,
    val message: String = "Получаем код…",
    val expired: Boolean = false,
    val subscriptionUrl: String? = null
)
