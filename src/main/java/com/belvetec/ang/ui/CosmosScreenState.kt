/*
 * Holds everything one screen renders as a single immutable value: flags for work in progress such
 * as loading, testing, auto-selection and connection checks, text for status and account details,
 * and collections of server rows and ping data. As a data class it gets value equality and copy(),
 * so each change is made by copying the state with only the changed fields replaced.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosGiveaway

/**
 * Built with no arguments, it is an idle state: every Boolean is false except recoveryEnabled,
 * every string is empty except devicesSummary, every collection is empty, and giveaway is null.
 */
data class CosmosScreenState(
    val version: String = "",
    val running: Boolean = false,
    val changing: Boolean = false,
    val loading: Boolean = false,
    val testing: Boolean = false,
    val autoSelecting: Boolean = false,
    val subscription: String = "",
    val updated: String = "",
    val selected: String = "",
    val feedback: String = "",
    val autoUpdate: Boolean = false,
    val sortByDelay: Boolean = false,
    val recoveryStatus: String = "",
    val recoveryEnabled: Boolean = true,
    val updateVersion: String = "",
    val expiry: String = "",
    val checkingConnection: Boolean = false,
    val connectionResult: String = "",
    val servers: List<CosmosServerRow> = emptyList(),
    val accountWithoutSubscription: Boolean = false,
    val trial: CosmosTrialPresentation = CosmosTrialPresentation(),
    val devicesSummary: String = "Устройства ещё не загружены",
    val devicesLoading: Boolean = false,
    val activeServerId: String = "",
    val recentIds: List<String> = emptyList(),
    val testingIds: Set<String> = emptySet(),
    val pingCheckedAt: Map<String, Long> = emptyMap(),
    val access: CosmosAccessPresentation = CosmosAccessPresentation(),
    val giveaway: CosmosGiveaway? = null,
    val giveawayLoading: Boolean = false,
    val giveawayError: Boolean = false
)
