/*
 * Holds a from and to bound paired with a month count.
 */
package com.belvetec.ang.util

data class CosmosGiveawayPrize(
    val from: Int,
    val to: Int,
    val months: Int,
)
