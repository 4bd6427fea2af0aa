/*
 * Throws IllegalArgumentException for a JSON config in which any object, at any depth, has a
 * non-empty pinnedPeerCertSha256 but no non-blank string serverName, or an allowInsecure other
 * than false. validateConfig parses the text once, and walk then recurses through arrays and
 * object values, checking each pinned object.
 */
package com.belvetec.ang.util

import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Проверяет, что при закреплённом TLS-сертификате задано имя сервера и не отключена проверка сертификата.
 */
object CosmosTlsPolicy {
    private const val NAME_REQUIRED = "Для закреплённого TLS-сертификата нужно указать имя сервера (SNI). Обновите подписку или выберите другой сервер."

    /**
     * With pinPresent false this never throws, so callers can pass a flag they computed
     * themselves.
     */
    fun requirePinnedServerName(pinPresent: Boolean, serverName: String?) {
        if (pinPresent && serverName.isNullOrBlank()) throw IllegalArgumentException(NAME_REQUIRED)
    }

    /** Ловит структурную дыру: allowInsecure или пустой serverName под pinnedPeerCertSha256. */
    fun validateConfig(raw: String) {
        // Malformed JSON makes the parser throw before any check runs.
        walk(JsonParser.parseString(raw))
    }

    private fun walk(value: JsonElement) {
        when {
            value.isJsonArray -> value.asJsonArray.forEach(::walk)
            value.isJsonObject -> {
                val obj = value.asJsonObject
                val pin = obj.get("pinnedPeerCertSha256")
                // Пустой массив или пустая строка не считаются закреплённым сертификатом; любое другое значение считается.
                val pinPresent = pin != null && !pin.isJsonNull &&
                    when {
                        pin.isJsonArray -> pin.asJsonArray.size() > 0
                        pin.isJsonPrimitive && pin.asJsonPrimitive.isString -> pin.asString.isNotBlank()
                        else -> true
                    }
                if (pinPresent) {
                    // A serverName that is a number, object or array is passed as null, so it
                    // fails the same way a missing one does.
                    requirePinnedServerName(true, obj.get("serverName")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString)
                    val insecure = obj.get("allowInsecure")
                    val unsafe = insecure != null && !insecure.isJsonNull &&
                        (!insecure.isJsonPrimitive || insecure.asString != "false")
                    if (unsafe) throw IllegalArgumentException("Проверка TLS-сертификата не может быть отключена при закреплённом сертификате. Обновите подписку.")
                }
                obj.entrySet().forEach { (_, next) -> walk(next) }
            }
        }
    }
}
