/*
 * Invitation counts: the total, and the credited, pending and ineligible counts.
 */
package com.belvetec.ang.util

data class CosmosGiveawayInvitationSummary(
    val total: Int,
    val credited: Int,
    val pending: Int,
    val ineligible: Int
)
