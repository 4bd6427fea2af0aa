/*
 * Paces status polling of a payment order for five minutes after startedAt: ready gates each
 * check, and checked, called after one, delays the next by 10, 15, then 20 seconds.
 */
package com.belvetec.ang.util

class CosmosPaymentPolling(private val startedAt: Long) {
    private var attempts = 0
    private var dueAt = startedAt

    fun expired(now: Long) = now - startedAt >= 300_000L

    fun ready(now: Long, resumed: Boolean, busy: Boolean, orderId: String?, status: String?): Boolean {
        if (!resumed || busy || expired(now) || now < dueAt) return false
        // Null or blank ids and provisioned or canceled orders are never polled.
        return orderId?.isNotBlank() == true && status !in setOf("provisioned", "canceled")
    }

    fun checked(now: Long) {
        val index = attempts++
        dueAt = now + when (index) {
            0 -> 10_000L
            1 -> 15_000L
            else -> 20_000L
        }
    }
}
