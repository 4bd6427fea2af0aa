/*
 * Picks which plans to offer, based on devices mode and whether a promo code was given.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosRenewalPlan

internal suspend fun CosmosRenewalActivity.loadPlansResult(
    requestedPromo: String,
): List<CosmosRenewalPlan> = if (devicesMode) {
    // Caches the devices on the activity; the list is empty when purchase is not allowed.
    fetchDevices(auth).also { devices = it }.let { if (it.canPurchase) it.plans else emptyList() }
} else if (requestedPromo.isBlank()) {
    fetchPlans(auth)
} else {
    fetchPromoPlans(auth, requestedPromo)
}
