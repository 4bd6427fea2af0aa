/*
 * Turns user-entered setting strings into usable values, falling back to defaults when input is
 * null, non-numeric or out of range.
 */
package com.belvetec.ang.util

import com.belvetec.ang.enums.VpnInterfaceAddressConfig

object CosmosConnectionSettings {
    const val DEFAULT_TUN_MTU = 1500
    const val MIN_TUN_MTU = 1280
    const val MAX_TUN_MTU = 65_535
    const val DEFAULT_SOCKS_PORT = 10_808
    const val MIN_SOCKS_PORT = 1
    const val MAX_SOCKS_PORT = 65_534

    /**
     * Trims, then parses the text: "1400" gives 1400, while "1000", "abc" or null give 1500.
     */
    fun mtu(raw: String?): Int {
        val parsed = raw?.trim()?.toIntOrNull()
        return if (parsed in MIN_TUN_MTU..MAX_TUN_MTU) parsed!! else DEFAULT_TUN_MTU
    }

    // When the HTTP proxy shares the SOCKS port, the next port up is not needed, so 65535 is allowed.
    fun socksPort(raw: String?, sharedHttpPort: Boolean): Int {
        // For example, 65535 is accepted only when sharedHttpPort is true; otherwise it falls back
        // to 10808.
        val maximum = if (sharedHttpPort) MAX_SOCKS_PORT + 1 else MAX_SOCKS_PORT
        val parsed = raw?.trim()?.toIntOrNull()
        return if (parsed in MIN_SOCKS_PORT..maximum) parsed!! else DEFAULT_SOCKS_PORT
    }

    /**
     * Null or unparsable input selects index 0; handling of other indexes is left to
     * getConfigByIndex.
     */
    fun interfaceAddresses(raw: String?) =
        VpnInterfaceAddressConfig.getConfigByIndex(raw?.trim()?.toIntOrNull() ?: 0)
}
