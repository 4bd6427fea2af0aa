/*
 * Holds one giveaway participant's tickets, invites, optional referral and prize fields,
 * eligibility and exclusion status, and invitations with a flag for whether more exist.
 */
package com.belvetec.ang.util

data class CosmosGiveawayParticipant(
    val tickets: Int,
    val invited: Int,
    val referralUrl: String?,
    val wonMonths: Int?,
    val prizeStatus: String?,
    val eligibility: String = "eligible",
    val eligibleTickets: Int? = null,
    val invitationSummary: CosmosGiveawayInvitationSummary? = null,
    val invitations: List<CosmosGiveawayInvitation> = emptyList(),
    val invitationsHasMore: Boolean = false,
    val excluded: Boolean = false,
    val exclusionReason: String? = null,
)
