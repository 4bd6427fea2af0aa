/*
 * Maps an expiry in seconds to a reminder stage, hashes subscription and expiry into a SHA-256
 * key, and permits one notification per new stage, with none after last_day.
 */
package com.belvetec.ang.util

import java.security.MessageDigest

object CosmosReminderPolicy {
    const val DAY = 86_400L

    fun stage(expiry: Long?, nowSeconds: Long): String? {
        if (expiry == null || expiry <= 0 || expiry > 253_402_300_799L) return null
        val remaining = expiry - nowSeconds
        return when {
            remaining in 1..DAY -> "last_day"
            // Between one and two days left gives null. For example, 172,800 seconds left is not
            // three_days.
            remaining in (2 * DAY + 1)..(3 * DAY) -> "three_days"
            else -> null
        }
    }

    fun key(subscriptionId: String, expiry: Long): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$subscriptionId|$expiry".toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun shouldNotify(stage: String?, previous: String?): Boolean =
        stage != null && previous != "last_day" && stage != previous
}
