/*
 * Gets a create invoice for a pending payment by passing the activity's auth and the request's
 * plan and requestId to fetchCreate.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.CosmosPendingPayment
import com.belvetec.ang.util.CosmosPaymentInvoice

private suspend fun CosmosRenewalActivity.fetchCreateInvoice(request: CosmosPendingPayment): CosmosPaymentInvoice =
    fetchCreate(auth, request.plan, request.requestId)
