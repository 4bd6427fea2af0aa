/*
 * Immutable record for one message; starts and ends bound when it is shown.
 */
package com.belvetec.ang.util

data class CosmosMessage(
    val id: String,
    val revision: Int,
    val title: String,
    val body: String,
    val kind: String,
    val starts: Long,
    val ends: Long
)
