/*
 * One purchase history entry; parse fills amount from amountRub and created from createdAt.
 */
package com.belvetec.ang.util

data class CosmosPurchase(
    val id: Long,
    val title: String,
    val amount: Long,
    val currency: String,
    val status: String,
    val type: String,
    val created: String
)
