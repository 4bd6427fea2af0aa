/*
 * Exposes this activity's checkout exit as a no-argument callback.
 */
package com.belvetec.ang.ui

internal fun CosmosRenewalActivity.renderLeaveCheckout(): () -> Unit = ::leaveCheckout
