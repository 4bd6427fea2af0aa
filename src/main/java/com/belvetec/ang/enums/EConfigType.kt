/*
 * Server kinds; a profile's configType decides how its config is built.
 */
package com.belvetec.ang.enums

enum class EConfigType {
    VMESS,
    CUSTOM,
    SHADOWSOCKS,
    SOCKS,
    VLESS,
    TROJAN,
    HYSTERIA2,
    POLICYGROUP,
    PROXYCHAIN,
}
