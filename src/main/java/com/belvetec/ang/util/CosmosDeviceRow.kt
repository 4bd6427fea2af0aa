/*
 * Holds one device entry after the device list parser has checked and cleaned it.
 */
package com.belvetec.ang.util

data class CosmosDeviceRow(
    val name: String,
    val platform: String,
    val osVersion: String,
    val appVersion: String,
    val createdAt: String,
    val lastSeenAt: String,
    val isCurrent: Boolean,
)
