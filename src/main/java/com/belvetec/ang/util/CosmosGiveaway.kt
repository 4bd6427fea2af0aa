/*
 * Holds one giveaway and the viewer's participation, and derives display flags from status, flags,
 * end time and Telegram settings; open feeds showTelegramCondition, and both take a clock for
 * testing.
 */
package com.belvetec.ang.util

import java.time.Instant

data class CosmosGiveaway(
    val id: String,
    val title: String,
    val description: String,
    val status: String,
    val endsAt: Instant,
    val prizes: List<CosmosGiveawayPrize>,
    val participant: CosmosGiveawayParticipant?,
    val telegramRequired: Boolean = false,
    val telegramChannelUrl: String? = null,
    val telegramState: String? = null,
    val participantCount: Int? = null,
    val enabled: Boolean = true,
    val visible: Boolean = true
) {
    /**
     * Strictly before endsAt, so at exactly endsAt the giveaway already counts as closed.
     */
    fun open(now: Instant = Instant.now()): Boolean =
        visible && enabled && status == "published" && now.isBefore(endsAt)

    // Each prize covers an inclusive range of places.
    val winners: Int
        get() = prizes.sumOf { prize -> prize.to - prize.from + 1 }

    /**
     * With no Telegram requirement, any non-excluded participant counts; with one, the participant
     * must be eligible and the channel state verified.
     */
    val participationConfirmed: Boolean
        get() = participant != null && !participant.excluded && (
            !telegramRequired ||
                (participant.eligibility == "eligible" && telegramState == "verified")
            )

    /**
     * After closing, the condition stays shown only to someone who already participates.
     */
    fun showTelegramCondition(now: Instant = Instant.now()): Boolean =
        visible &&
            enabled &&
            participant?.excluded != true &&
            telegramRequired &&
            status == "published" &&
            (open(now) || participant != null)

    val publicUrl: String
        get() = "https://portal.example/?action=giveaway&id=$id"
}
