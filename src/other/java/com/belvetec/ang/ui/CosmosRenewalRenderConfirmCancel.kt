/*
 * Exposes this activity's cancel confirmation as a no-argument callback.
 */
package com.belvetec.ang.ui

internal fun CosmosRenewalActivity.renderConfirmCancel(): () -> Unit = ::confirmCancel
