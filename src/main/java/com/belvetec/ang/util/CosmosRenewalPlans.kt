/*
 * Fixed catalogue of four month plans; lookups by key fall back to the one-month plan.
 */
package com.belvetec.ang.util

object CosmosRenewalPlans {
    const val IN_APP_PAYMENT_AVAILABLE = true

    val all = listOf(
        CosmosRenewalPlan("1m", 1, 390),
        CosmosRenewalPlan("3m", 3, 990),
        CosmosRenewalPlan("6m", 6, 1790),
        CosmosRenewalPlan("12m", 12, 2990),
    )

    fun selected(key: String?): CosmosRenewalPlan = all.firstOrNull { it.key == key } ?: all.first()

    /**
     * Compares against paying the first plan's price each month, for example 390 * 12 - 2990 =
     * 1690.
     */
    fun saving(plan: CosmosRenewalPlan): Int = (all.first().amountRubles * plan.months - plan.amountRubles).coerceAtLeast(0)
}
