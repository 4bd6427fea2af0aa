/*
 * One invitation entry, with its join time, status and added tickets.
 */
package com.belvetec.ang.util

import java.time.Instant

data class CosmosGiveawayInvitation(
    val label: String,
    val joinedAt: Instant,
    val status: String,
    val ticketAdded: Int
)
