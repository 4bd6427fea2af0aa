/*
 * Holds a device listing with usage counts, limit and reset options, and builds a Russian summary
 * line for display.
 */
package com.belvetec.ang.util

data class CosmosDeviceList(
    val devices: List<CosmosDeviceRow>,
    val used: Int?,
    val limit: Int?,
    val unlimited: Boolean,
    val canReset: Boolean,
    val resetReason: String?,
    val truncated: Boolean,
    val access: CosmosSubscriptionAccess? = null,
) {
    /**
     * Missing counts are shown as a dash, and unlimited lists leave out the limit.
     */
    val summary
        get() = if (unlimited)
            "Зарегистрировано: ${used ?: "—"} · без лимита"
        else
            "Зарегистрировано ${used ?: "—"} из ${limit ?: "—"} устройств"
}
