/*
 * Fetches current devices with the activity's auth; the result is not stored here.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosDevices

internal suspend fun CosmosRenewalActivity.refreshDevices(): CosmosDevices =
    fetchDevices(auth)
