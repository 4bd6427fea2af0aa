/*
 * Creates a payment invoice for a plan through the payment API, passing along the activity's
 * receipt email.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosPaymentApi
import com.belvetec.ang.util.CosmosPaymentAuth
import com.belvetec.ang.util.CosmosPaymentInvoice
import com.belvetec.ang.util.CosmosRenewalPlan

internal fun CosmosRenewalActivity.createInvoice(
    auth: CosmosPaymentAuth,
    plan: CosmosRenewalPlan,
    requestId: String,
): CosmosPaymentInvoice = CosmosPaymentApi.create(auth, plan, requestId, receiptEmail)
