/*
 * Shared names for Cosmos auto-reconnect: a preference key, five status strings and one integer.
 */
package com.belvetec.ang.util

object CosmosReconnectStatus {
    const val PREFERENCE = "cosmos_auto_reconnect"
    const val DISABLED = "disabled"
    const val RECOVERING = "recovering"
    const val OFFLINE = "offline"
    const val RESTORED = "restored"
    const val FAILED = "failed"
    const val MESSAGE = 81
}
