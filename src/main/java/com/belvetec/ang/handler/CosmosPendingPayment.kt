/*
 * Pending checkout record that CosmosPaymentStore saves as JSON and reloads only when the stored
 * scope matches.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.util.CosmosRenewalPlan

data class CosmosPendingPayment(
    val scope: String,
    val requestId: String,
    val plan: CosmosRenewalPlan,
    val orderId: String? = null,
    val cancelRequested: Boolean = false,
)
