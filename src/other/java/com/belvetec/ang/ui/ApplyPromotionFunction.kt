/*
 * Adapts a CosmosRenewalActivity into a (String) -> Unit callback that forwards each code to
 * applyPromotion.
 */
package com.belvetec.ang.ui

private class ApplyPromotionFunction(
    private val receiver: CosmosRenewalActivity
) : (String) -> Unit {
    override fun invoke(code: String) = receiver.applyPromotion(code)
}
