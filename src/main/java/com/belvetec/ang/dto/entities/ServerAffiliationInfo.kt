package com.belvetec.ang.dto.entities

/** Last latency test of a server: 0 = never tested, < 0 = no response, > 0 = milliseconds. */
data class ServerAffiliationInfo(val testDelayMillis: Long = 0L, val checkedAt: Long = 0L)
