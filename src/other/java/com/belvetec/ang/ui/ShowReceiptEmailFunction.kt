/*
 * Adapts a CosmosRenewalActivity into a no-argument callback that calls showReceiptEmail.
 */
package com.belvetec.ang.ui

private class ShowReceiptEmailFunction(
    private val receiver: CosmosRenewalActivity
) : () -> Unit {
    override fun invoke() = receiver.showReceiptEmail()
}
