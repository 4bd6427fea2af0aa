package com.belvetec.ang.dto

import java.io.Serializable

/**
 * Serializable request: a message key plus optional subscription, server ids and request id.
 */
data class TestServiceMessage(
    val key: Int,
    val subscriptionId: String = "",
    val serverGuids: List<String> = emptyList(),
    val requestId: String = "",
) : Serializable
