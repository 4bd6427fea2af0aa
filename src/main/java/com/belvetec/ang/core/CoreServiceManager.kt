/*
 * Turns a stored server id into the proxy core's JSON config and controls the VPN service.
 * startVService passes the chosen id to CoreVpnService by intent. While building the tunnel, that
 * service calls coreConfig, mtu, interfaceAddresses and socksPort, and it publishes its core in
 * runningCore, which measureRunningDelay reads. Settings come from MMKV preferences and are parsed
 * by CosmosConnectionSettings. Stopping goes through a message that the service's receiver
 * handles, not through an intent.
 */
package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.util.CosmosConnectionSettings
import com.belvetec.ang.util.CosmosCustomConfig
import com.belvetec.ang.util.CosmosRoutingPolicy
import com.belvetec.ang.util.CosmosTlsPolicy
import com.belvetec.ang.util.MessageUtil
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import cosmos.core.ProxyCore

/** Starts and stops the VPN service, builds the core's config and measures through the running core. */
object CoreServiceManager {
    /**
     * Intent extra holding the server id; CoreVpnService.onStartCommand reads it.
     */
    const val EXTRA_GUID = "guid"
    /**
     * Message codes sent under MessageUtil.EXTRA_KEY between the service and the screens; both
     * sides compare these exact values.
     */
    const val MSG_REGISTER_CLIENT = 1
    const val MSG_STOP = 4
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_START_FAILURE = 32
    const val MSG_STATE_STOP_SUCCESS = 41
    /**
     * MMKV settings keys whose stored strings CosmosConnectionSettings parses.
     */
    const val PREF_MTU = "pref_vpn_mtu"
    const val PREF_SOCKS_PORT = "pref_socks_port"
    const val PREF_INTERFACE_ADDRESS = "pref_vpn_interface_address"

    /** The core of the running VPN service, if any. */
    @Volatile
    internal var runningCore: ProxyCore? = null

    /** Starts the VPN on [guid], or on the selected server when none is given. */
    fun startVService(context: Context, guid: String? = null) {
        // An explicit guid wins over the stored selection; a null or blank result throws
        // IllegalArgumentException before any intent is sent.
        val server = guid ?: MmkvManager.getSelectServer()
        require(!server.isNullOrBlank()) { "No server selected" }
        // The service builds the config itself, so a broken profile shows up there as
        // MSG_STATE_START_FAILURE rather than as an exception here.
        context.startService(Intent(context, CoreVpnService::class.java).putExtra(EXTRA_GUID, server))
    }

    fun stopVService(context: Context) {
        // The MSG_STOP branch in CoreVpnService ignores the payload, so an empty string is sent.
        MessageUtil.sendMsg2Service(context, MSG_STOP, "")
    }

    /**
     * The delay through the running tunnel in milliseconds, negative on failure. The stand-in core
     * measures both ways alike, so [secondary] only tells the attempts apart.
     */
    fun measureRunningDelay(secondary: Boolean): Long = runningCore?.measureDelay() ?: -1L

    /**
     * The same port feeds the config's SOCKS inbound and TunBridge, so both ends of the tunnel
     * agree on it.
     */
    fun socksPort() = CosmosConnectionSettings.socksPort(MmkvManager.decodeSettingsString(PREF_SOCKS_PORT), true)

    /**
     * The core's config for a stored server: a custom profile's own JSON reduced to one local SOCKS
     * inbound, or one built from the profile's fields; then the .ru rule and the TLS check.
     */
    fun coreConfig(guid: String): String {
        // An unknown id, or a profile whose JSON no longer parses, throws here; CoreVpnService
        // catches this and reports a start failure.
        val profile = requireNotNull(MmkvManager.decodeServerConfig(guid)) { "Unknown server" }
        // A CUSTOM profile keeps its subscription JSON in SERVER_RAW; every other type is rebuilt
        // from its ProfileItem fields on each start.
        val config = if (profile.configType == EConfigType.CUSTOM) {
            // forHev gets the raw JSON and the local SOCKS port; a custom profile stored without
            // raw JSON throws at requireNotNull.
            CosmosCustomConfig.forHev(requireNotNull(MmkvManager.decodeServerRaw(guid)), socksPort(), null, null)
        } else {
            buildConfig(profile)
        }
        // Custom and built configs both get the .ru rule and then pass
        // CosmosTlsPolicy.validateConfig, which may throw; also returns the config itself, not the
        // check's result.
        return CosmosRoutingPolicy.applyRussianDomains(config, CosmosRoutingPolicy.ruDirect()).also(CosmosTlsPolicy::validateConfig)
    }

    /**
     * Adds only String, Number, Boolean, JsonObject and JsonArray values, so a null drops its key:
     * "flow" to null leaves no flow field. The optional fields below rely on this.
     */
    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject().apply {
        fields.forEach { (key, value) ->
            when (value) {
                is String -> addProperty(key, value)
                is Number -> addProperty(key, value)
                is Boolean -> addProperty(key, value)
                is JsonObject -> add(key, value)
                is JsonArray -> add(key, value)
            }
        }
    }

    /**
     * Wraps the given objects into a JsonArray in the order given.
     */
    private fun array(vararg items: JsonObject) = JsonArray().apply { items.forEach(::add) }

    /**
     * Builds a config with one local SOCKS inbound and three outbounds, tagged proxy, direct and
     * block.
     */
    private fun buildConfig(profile: ProfileItem): String {
        // A missing address, or a port that is not an integer such as "443a", throws before any
        // JSON is built.
        val address = requireNotNull(profile.server) { "No server address" }
        val port = requireNotNull(profile.serverPort?.toIntOrNull()) { "No server port" }
        // POLICYGROUP, PROXYCHAIN and CUSTOM reach else and throw; coreConfig sends CUSTOM
        // elsewhere first.
        val protocol = when (profile.configType) {
            EConfigType.VLESS -> "vless"
            EConfigType.VMESS -> "vmess"
            EConfigType.TROJAN -> "trojan"
            EConfigType.SHADOWSOCKS -> "shadowsocks"
            EConfigType.SOCKS -> "socks"
            EConfigType.HYSTERIA2 -> "hysteria2"
            else -> throw IllegalArgumentException("Unsupported server type ${profile.configType}")
        }
        // VLESS and VMess nest their user under vnext; the other protocols use a servers list.
        val settings = if (protocol == "vless" || protocol == "vmess") {
            // password holds the user id here. Because obj drops nulls, encryption appears only
            // for VLESS and security only for VMess, where it defaults to auto.
            val user = obj("id" to profile.password, "encryption" to if (protocol == "vless") "none" else null,
                "security" to if (protocol == "vmess") profile.method ?: "auto" else null, "flow" to profile.flow)
            obj("vnext" to array(obj("address" to address, "port" to port, "users" to array(user))))
        } else {
            // method is kept only for Shadowsocks, so Trojan, SOCKS and Hysteria2 entries carry
            // address, port and password.
            val server = obj("address" to address, "port" to port, "password" to profile.password,
                "method" to profile.method.takeIf { protocol == "shadowsocks" })
            // For SOCKS, method is the user name. When it is set, the credentials move into a
            // users entry and the bare password key is removed; otherwise the entry stays as
            // built.
            if (protocol == "socks" && profile.method != null) {
                server.add("users", array(obj("user" to profile.method, "pass" to profile.password)))
                server.remove("password")
            }
            obj("servers" to array(server))
        }
        // A null security counts as empty; it is then written as none and matches neither tls nor
        // reality.
        val security = profile.security.orEmpty()
        // Each *Settings block is built but kept only for its matching security or network,
        // because takeIf yields null and obj drops it. TLS falls back to the server address for
        // serverName, and reality defaults the fingerprint to chrome.
        val stream = obj(
            "network" to (profile.network ?: "tcp"),
            "security" to security.ifEmpty { "none" },
            "tlsSettings" to obj("serverName" to (profile.sni ?: address), "fingerprint" to profile.fingerPrint).takeIf { security == "tls" },
            "realitySettings" to obj("serverName" to profile.sni, "publicKey" to profile.publicKey, "shortId" to profile.shortId,
                "fingerprint" to (profile.fingerPrint ?: "chrome")).takeIf { security == "reality" },
            "wsSettings" to obj("path" to (profile.path ?: "/"), "headers" to obj("Host" to profile.host)).takeIf { profile.network == "ws" },
            "grpcSettings" to obj("serviceName" to profile.path.orEmpty()).takeIf { profile.network == "grpc" },
        )
        // The inbound listens on loopback at socksPort() without auth and with UDP on. The routing
        // rules start empty, and coreConfig adds the .ru rule afterwards.
        val root = obj(
            "log" to obj("loglevel" to "warning"),
            "inbounds" to array(obj("tag" to "socks", "listen" to "127.0.0.1", "port" to socksPort(), "protocol" to "socks",
                "settings" to obj("auth" to "noauth", "udp" to true))),
            "outbounds" to array(
                obj("tag" to "proxy", "protocol" to protocol, "settings" to settings, "streamSettings" to stream),
                obj("tag" to "direct", "protocol" to "freedom"),
                obj("tag" to "block", "protocol" to "blackhole"),
            ),
            "routing" to obj("domainStrategy" to "AsIs", "rules" to JsonArray()),
        )
        return root.toString()
    }

    /** The settings the tunnel is built with. */
    fun mtu() = CosmosConnectionSettings.mtu(MmkvManager.decodeSettingsString(PREF_MTU))
    /**
     * CoreVpnService takes ipv4Client and ipv6Client from this result for the TUN addresses.
     */
    fun interfaceAddresses() = CosmosConnectionSettings.interfaceAddresses(MmkvManager.decodeSettingsString(PREF_INTERFACE_ADDRESS))
}
