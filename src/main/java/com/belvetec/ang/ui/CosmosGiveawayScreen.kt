/*
 * Immutable giveaway screen snapshot; every field defaults to empty or false, which serves as the
 * reset state.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosGiveaway

data class CosmosGiveawayScreen(
    val items: List<CosmosGiveaway> = emptyList(),
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val message: String = "",
    val error: Boolean = false,
)
