/*
 * Resolves a pending payment into an invoice, looking up status or creating one.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.handler.CosmosPendingPayment
import com.belvetec.ang.util.CosmosPaymentInvoice

/**
 * With no order id, a new invoice is created from the plan and request id.
 */
internal suspend fun CosmosRenewalActivity.checkPaymentResult(
    request: CosmosPendingPayment,
): CosmosPaymentInvoice = request.orderId
    ?.let { fetchStatus(auth, it) }
    ?: fetchCreate(auth, request.plan, request.requestId)
