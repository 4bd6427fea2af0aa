/*
 * Carries a giveaway condition notice's title, body text and not-subscribed flag.
 */
package com.belvetec.ang.ui

data class CosmosGiveawayConditionNotice(
    val title: String,
    val description: String,
    val notMember: Boolean = false
)
