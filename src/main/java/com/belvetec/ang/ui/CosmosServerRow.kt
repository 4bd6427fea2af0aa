/*
 * Holds one server's display fields, measured delay and favorite flag.
 */
package com.belvetec.ang.ui

data class CosmosServerRow(
    val id: String,
    val title: String,
    val flag: String,
    val detail: String,
    val delay: Long,
    val favorite: Boolean = false,
)
