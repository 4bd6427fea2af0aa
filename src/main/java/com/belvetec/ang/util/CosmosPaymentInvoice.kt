/*
 * Holds one payment order's plan, ruble amount, status and optional links; defaults describe a
 * renewal with no devices added.
 */
package com.belvetec.ang.util

data class CosmosPaymentInvoice(
    val orderId: String,
    val planKey: String,
    val amountRub: Int,
    val status: String,
    val checkoutUrl: String?,
    val subscriptionUrl: String?,
    val existingOrder: Boolean = false,
    val orderType: String = "renewal",
    val devicesAdded: Int = 0,
    val checkoutDismissed: Boolean = false
)
