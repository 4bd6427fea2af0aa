/*
 * Selectable address sets for the VPN interface, each with IPv4 and IPv6 client and router
 * addresses.
 */
package com.belvetec.ang.enums

enum class VpnInterfaceAddressConfig(
    val ipv4Client: String,
    val ipv4Router: String,
    val ipv6Client: String,
    val ipv6Router: String,
) {
    /**
     * CoreVpnService puts the client addresses on the TUN with /30 and /126 prefixes.
     */
    OPTION_1("10.10.14.1", "10.10.14.2", "fc20:c0ae::1", "fc20:c0ae::2"),
    OPTION_2("10.1.0.1", "10.1.0.2", "fc10:c0ae::1", "fc10:c0ae::2"),
    OPTION_3("172.31.255.253", "172.31.255.254", "fdfe:dcba:9876::1", "fdfe:dcba:9876::2");

    companion object {
        /** An index outside the options gives the first one. */
        fun getConfigByIndex(index: Int) = entries.getOrElse(index) { OPTION_1 }
    }
}
