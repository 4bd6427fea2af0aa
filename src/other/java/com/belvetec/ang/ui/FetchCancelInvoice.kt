/*
 * Requests a cancel invoice for an order ID through fetchCancel, using the activity's auth.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosPaymentInvoice

private suspend fun CosmosRenewalActivity.fetchCancelInvoice(orderId: String): CosmosPaymentInvoice =
    fetchCancel(auth, orderId)
