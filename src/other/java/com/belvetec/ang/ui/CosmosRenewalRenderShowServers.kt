/*
 * Exposes this activity's server list display as a no-argument callback.
 */
package com.belvetec.ang.ui

internal fun CosmosRenewalActivity.renderShowServers(): () -> Unit = ::showServers
