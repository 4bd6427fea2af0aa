/*
 * Exposes this activity's return to payment as a no-argument callback.
 */
package com.belvetec.ang.ui

internal fun CosmosRenewalActivity.renderReturnToPayment(): () -> Unit = ::returnToPayment
