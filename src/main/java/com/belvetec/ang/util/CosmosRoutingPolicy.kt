/*
 * Reads and writes the per-app VPN and direct-domain settings through MmkvManager, and rewrites a
 * JSON proxy configuration to match them. The settings methods turn two stored booleans into an
 * AppMode. save writes those booleans back, but only while CosmosVpnPresence reports no active
 * services. appPlan turns the mode and the stored package selection into allowed or disallowed
 * package sets. applyRussianDomains adds a direct outbound with a domain rule for directDomains
 * and turns on sniffing for local inbounds so that rule can match.
 */
package com.belvetec.ang.util

import android.content.Context
import android.content.pm.PackageManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.handler.MmkvManager

object CosmosRoutingPolicy {
    const val RU_DIRECT = "cosmos_ru_domains_direct"

    enum class AppMode(val title: String) {
        ALL("Все приложения через VPN"),
        BYPASS("Выбранные без VPN"),
        ONLY("Только выбранные через VPN")
    }

    data class AppPlan(
        val allowed: Set<String> = emptySet(),
        val disallowed: Set<String> = emptySet()
    )

    /**
     * Each entry is written into the rule as "domain:<entry>", which in v2ray-style routing
     * matches the entry and its subdomains.
     */
    val directDomains = listOf(
        "ru", "su", "xn--p1ai",
        "yandex", "yandex.com", "yandex.net", "yandex.cloud", "yandexcloud.net", "yastatic.net", "yastat.net",
        "yadi.sk", "ya.cc",
        "vk.com", "vkontakte.com", "vk.cc", "vk.me", "vk.link", "mvk.com",
        "userapi.com", "cdn-vk.net", "vk-cdn.net", "vk-cdn.me", "vkuser.net",
        "vkuseraudio.com", "vkuseraudio.net", "vkuservideo.com", "vkuservideo.net",
        "vkuserlive.com", "vkuserlive.net", "vk-portal.net"
    )

    fun ruDirect(): Boolean = MmkvManager.decodeSettingsBool(RU_DIRECT, false)

    fun mode(): AppMode = when {
        // The bypass flag is ignored while per-app proxy is off.
        !MmkvManager.decodeSettingsBool("pref_per_app_proxy") -> AppMode.ALL
        /**
         * With per-app proxy on, the bypass flag chooses between excluding the selection and
         * tunnelling only the selection.
         */
        MmkvManager.decodeSettingsBool("pref_bypass_apps") -> AppMode.BYPASS
        else -> AppMode.ONLY
    }

    /**
     * A missing stored set is treated as empty.
     */
    fun selected(): Set<String> =
        MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty().toSet()

    /**
     * For example, with the flag on and BYPASS mode, the result is the direct-sites prefix
     * followed by the BYPASS title.
     */
    fun summary(): String = buildString {
        if (ruDirect()) append("Российские сайты напрямую · ")
        append(mode().title)
    }

    fun appPlan(context: Context): AppPlan {
        val saved = selected()
        // Packages that are not installed, which throw NameNotFoundException, and packages that
        // are disabled are both dropped from the selection.
        val installed = saved.filter { pkg ->
            try {
                context.packageManager.getApplicationInfo(pkg, 0).enabled
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }.toSet()

        return appPlan(mode(), saved, installed, context.packageName)
    }

    /**
     * save encodes the mode as the two flags that mode() reads back: ALL gives false/false, BYPASS
     * gives true/true and ONLY gives true/false. Both checks run before any write, so a rejected
     * call leaves the stored settings unchanged.
     */
    fun save(ruDirect: Boolean, mode: AppMode, packages: Set<String>) {
        if (CosmosVpnPresence.servicesActive()) {
            throw IllegalStateException("Сначала отключите VPN, затем сохраните изменения")
        }
        if (mode == AppMode.ONLY && packages.isEmpty()) {
            throw IllegalArgumentException("Выберите хотя бы одно приложение для VPN")
        }

        MmkvManager.encodeSettings(RU_DIRECT, ruDirect)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", packages.toMutableSet())
        MmkvManager.encodeSettings("pref_bypass_apps", mode == AppMode.BYPASS)
        MmkvManager.encodeSettings("pref_per_app_proxy", mode != AppMode.ALL)
    }

    fun appPlan(
        mode: AppMode,
        selected: Set<String>,
        installed: Set<String>,
        self: String
    ): AppPlan {
        // Example: selected {a, b, self} and installed {a, self} give chosen {a}. BYPASS then
        // disallows {a, self}, and ONLY allows {a}.
        val chosen = selected.intersect(installed) - self
        return when (mode) {
            AppMode.ALL -> AppPlan(disallowed = setOf(self))
            AppMode.BYPASS -> AppPlan(disallowed = chosen + self)
            AppMode.ONLY -> {
                // This fires when every selected package has been uninstalled or disabled.
                if (chosen.isEmpty()) {
                    throw IllegalArgumentException("Нет доступных приложений для VPN. Откройте «Сайты и приложения» и выберите приложения")
                }
                AppPlan(allowed = chosen)
            }
        }
    }

    fun applyRussianDomains(raw: String, enabled: Boolean): String {
        // When disabled, the raw string is returned without being parsed.
        if (!enabled) return raw

        val config = JsonParser.parseString(raw).asJsonObject
        val outbounds = config.getAsJsonArray("outbounds")
            ?: throw IllegalStateException("В конфигурации отсутствуют подключения")
        val routing = config.getAsJsonObject("routing") ?: JsonObject().also { config.add("routing", it) }

        val script = routing.get("script")?.asString
        // This throws before outbounds is modified.
        if (!script.isNullOrBlank()) {
            throw IllegalArgumentException("Правила .ru несовместимы со скриптом маршрутизации этой подписки")
        }

        val tags = outbounds.mapNotNull { it.asJsonObject.get("tag")?.asString }.toSet()
        var tag = "cosmos-ru-direct"
        // Each clash appends another suffix: "cosmos-ru-direct" becomes "cosmos-ru-direct-local",
        // then "cosmos-ru-direct-local-local".
        while (tag in tags) tag += "-local"

        outbounds.add(JsonObject().apply {
            addProperty("tag", tag)
            addProperty("protocol", "freedom")
            add("settings", JsonObject())
        })

        val rules = routing.getAsJsonArray("rules") ?: JsonArray()
        val ruRule = JsonObject().apply {
            addProperty("type", "field")
            addProperty("outboundTag", tag)
            add("domain", JsonArray().also { values -> directDomains.forEach { values.add("domain:$it") } })
        }

        val blockers = outbounds
            .filter { it.asJsonObject.get("protocol")?.asString == "blackhole" }
            .mapNotNull { it.asJsonObject.get("tag")?.asString }
            .toSet()
        // The new rule goes right after the last rule that targets a blackhole outbound, so
        // blocking rules still win. Example: [A, B(block), C] becomes [A, B, ru, C]. With no
        // blocker, indexOfLast gives -1 and the rule goes first.
        val blockerIndex = rules.indexOfLast { it.asJsonObject.get("outboundTag")?.asString in blockers }
        val insertAt = blockerIndex + 1

        val orderedRules = JsonArray()
        rules.forEachIndexed { index, rule ->
            if (index == insertAt) orderedRules.add(ruRule)
            orderedRules.add(rule)
        }
        // This handles the case the loop never reaches: the last rule is a blocker, or there are
        // no rules, where insertAt is 0 and size is 0.
        if (insertAt == rules.size()) orderedRules.add(ruRule)
        routing.add("rules", orderedRules)

        // Local inbounds get routing-only sniffing so domain rules can match.
        config.getAsJsonArray("inbounds")?.forEach { element ->
            val inbound = element.asJsonObject
            val local = setOf("socks", "http", "mixed", "tun")
            // Inbounds with any other protocol, or with no protocol, keep their sniffing
            // untouched.
            if (inbound.get("protocol")?.asString !in local) return@forEach

            val sniffing = inbound.getAsJsonObject("sniffing")
                ?: JsonObject().also { inbound.add("sniffing", it) }
            sniffing.addProperty("enabled", true)
            sniffing.addProperty("metadataOnly", false)
            // An existing routeOnly value is kept; true is only a default.
            if (!sniffing.has("routeOnly")) sniffing.addProperty("routeOnly", true)

            // The existing destOverride values are merged with http, tls and quic, and the set
            // drops duplicates.
            val protocols = sniffing.getAsJsonArray("destOverride")
                ?.map { it.asString }
                .orEmpty()
                .toMutableSet()
                .apply { addAll(listOf("http", "tls", "quic")) }

            sniffing.add(
                "destOverride",
                JsonArray().also { array -> protocols.forEach(array::add) }
            )
        }

        return config.toString()
    }
}
