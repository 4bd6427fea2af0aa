/*
 * Builds the display summary for a server profile: leading flag emoji are stripped from the
 * remarks into a separate flag, and a detail line is assembled from protocol, transport and
 * security labels. Custom profiles take those labels from the first outbound in their raw JSON
 * config with a known protocol, and any parse problem falls back to "JSON". It also maps measured
 * delays to display text and to a sort key that puts non-positive delays last.
 */
package com.belvetec.ang.util

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.Strictness
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import java.util.Locale

object CosmosServerPresentation {

    private val gson = GsonBuilder().setStrictness(Strictness.STRICT).create()
    /**
     * Two regional indicator symbols in a row render as one flag emoji, so each match removes
     * exactly one flag.
     */
    private val leadingFlag = Regex("^[\\x{1F1E6}-\\x{1F1FF}]{2}")
    /**
     * Keys are lowercase because lookups use lowercased enum names and lowercased JSON protocol
     * text; the values are also the labels that connectionDetail checks.
     */
    private val protocols = mapOf("vless" to "VLESS", "vmess" to "VMess", "trojan" to "Trojan", "shadowsocks" to "Shadowsocks", "socks" to "SOCKS", "http" to "HTTP", "wireguard" to "WireGuard", "hysteria2" to "Hysteria 2", "hysteria" to "Hysteria")
    private val networks = mapOf("tcp" to "TCP", "raw" to "TCP", "" to "gRPC", "" to "", "httpupgrade" to "HTTPUpgrade", "" to "", "splithttp" to "", "http" to "HTTP/2", "" to "HTTP/2", "" to "", "" to "", "quic" to "QUIC")

    data class Summary(val title: String, val flag: String, val detail: String)

    fun describe(profile: ProfileItem, rawCustomJson: String? = null): Summary {
        var title = profile.remarks.trim()
        var flag = ""
        // Removes every leading flag but keeps only the first, so a title made of two flags and
        // then a name keeps the first flag and the bare name.
        while (true) {
            val match = leadingFlag.find(title) ?: break
            if (flag.isEmpty()) flag = match.value.trimEnd(*charArrayOf())
            title = title.substring(match.range.last + 1).trimStart()
        }
        // Custom profiles carry their settings only in raw JSON, so their detail comes from
        // parsing it rather than from the profile fields.
        val detail = if (profile.configType == EConfigType.CUSTOM) {
            customDetail(rawCustomJson)
        } else connectionDetail(when (profile.configType) {
            EConfigType.POLICYGROUP -> "Группа серверов"
            EConfigType.PROXYCHAIN -> "Цепочка серверов"
            else -> protocols[profile.configType.name.lowercase(Locale.ROOT)] ?: ""
        }, profile.network, profile.security, false)
        return Summary(title.ifBlank { "Без названия" }, flag, detail)
    }

    fun formatDelay(delay: Long): String = if (delay > 0) delay.toString() else if (delay < 0) "" else ""

    /**
     * Returns "JSON" on null or blank input, a non-object root, a missing outbounds array, no
     * outbound with a known protocol, or any parse exception.
     */
    private fun customDetail(raw: String?): String {
        if (raw.isNullOrBlank()) return "JSON"
        return try {
            val root = gson.fromJson(raw, JsonElement::class.java)
            val outbounds = root?.takeIf { it.isJsonObject }?.asJsonObject?.get("outbounds")?.takeIf { it.isJsonArray }?.asJsonArray ?: return "JSON"
            // Non-object entries and outbounds with unknown protocols are skipped, not rejected.
            val outbound = outbounds.firstOrNull { item -> item.isJsonObject && protocols.containsKey(item.asJsonObject.text("protocol")) }?.asJsonObject ?: return "JSON"
            // getValue cannot throw here because the previous line already required this key.
            val protocol = protocols.getValue(outbound.text("protocol"))
            val stream = outbound.get("streamSettings")?.takeIf { it.isJsonObject }?.asJsonObject
            connectionDetail(protocol, stream?.text("network"), stream?.text("security"), true)
        } catch (e: Exception) { "JSON" }
    }

    /**
     * A transport absent from networks adds no label; for example VLESS with "raw" and "reality"
     * gives VLESS, TCP and REALITY, while "ws" adds nothing.
     */
    private fun connectionDetail(protocol: String, network: String?, security: String?, custom: Boolean): String {
        val parts = mutableListOf(protocol)
        val transport = network?.trim()?.lowercase(Locale.ROOT).orEmpty()
        (networks[transport] ?: if (transport.isEmpty() && protocol in setOf("VLESS", "VMess", "Trojan", "Shadowsocks", "SOCKS", "HTTP")) "TCP" else null)?.let(parts::add)
        // Any other security value, including none or null, adds no label.
        when (security?.trim()?.lowercase(Locale.ROOT)) {
            "reality" -> parts.add("REALITY")
            "tls" -> parts.add("TLS")
        }
        if (custom) parts.add("JSON")
        return parts.joinToString("")
    }

    /**
     * Missing or non-string fields yield an empty string, so callers compare without null checks.
     */
    private fun JsonObject.text(name: String) = get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.trim()?.lowercase(Locale.ROOT).orEmpty()

    /**
     * Long.MAX_VALUE puts zero and negative delays after every measured one.
     */
    fun delaySortKey(delay: Long): Long = if (delay > 0) delay else Long.MAX_VALUE
}
