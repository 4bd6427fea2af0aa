/*
 * Adapts a CosmosRenewalActivity into a callback taking a CosmosRenewalPlan and passing it to
 * createPayment.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosRenewalPlan

private class CreatePaymentFunction(
    private val receiver: CosmosRenewalActivity
) : (CosmosRenewalPlan) -> Unit {
    override fun invoke(plan: CosmosRenewalPlan) = receiver.createPayment(plan)
}
