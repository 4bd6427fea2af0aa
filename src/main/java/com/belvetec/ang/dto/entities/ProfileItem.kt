package com.belvetec.ang.dto.entities

import com.belvetec.ang.enums.EConfigType

data class ProfileItem(
    val configType: EConfigType,
    val subscriptionId: String = "",
    val addedTime: Long = System.currentTimeMillis(),
    val remarks: String = "",
    val description: String? = null,
    val server: String? = null,
    val serverPort: String? = null,
    /** The user id of VLESS and VMess, the password of the others. */
    val password: String? = null,
    /** The cipher of Shadowsocks, the user name of SOCKS. */
    val method: String? = null,
    val flow: String? = null,
    val network: String? = null,
    val security: String? = null,
    val sni: String? = null,
    val host: String? = null,
    val path: String? = null,
    val fingerPrint: String? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
)
