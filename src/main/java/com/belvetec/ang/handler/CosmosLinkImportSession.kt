/*
 * Snapshot of account epoch, token and active subscription id, compared by value.
 */
package com.belvetec.ang.handler

data class CosmosLinkImportSession(
    val epoch: String,
    val token: String,
    val activeId: String,
)
