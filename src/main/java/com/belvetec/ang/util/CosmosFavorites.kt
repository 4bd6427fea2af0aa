/*
 * Stores favorite profiles as sets of SHA-256 fingerprints, keyed per subscription by a hash of
 * the subscription id. A fingerprint hashes a custom profile's non-empty outbounds array when one
 * can be parsed from its raw config. Otherwise it hashes the profile's JSON with subscription,
 * time and description blanked, and the remark too unless the profile is custom. Object keys are
 * sorted first, so equal content in a different key order gives the same fingerprint.
 */
package com.belvetec.ang.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import java.security.MessageDigest

class CosmosFavorites(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("cosmos_favorites", Context.MODE_PRIVATE)

    fun contains(profile: ProfileItem, rawConfig: String? = null) = contains(profile.subscriptionId, fingerprint(profile, rawConfig))

    /**
     * A blank subscription id is never a favorite.
     */
    fun contains(subscriptionId: String, fingerprint: String): Boolean {
        if (subscriptionId.isBlank()) return false
        return preferences.getStringSet(scopeKey(subscriptionId), emptySet())?.contains(fingerprint) == true
    }

    /**
     * Synchronizes on this instance only; separate instances do not exclude each other.
     */
    @Synchronized
    fun toggle(profile: ProfileItem, rawConfig: String? = null) = toggle(
        profile.subscriptionId,
        fingerprint(profile, rawConfig)
    )

    @Synchronized
    fun toggle(subscriptionId: String, fingerprint: String): Boolean {
        // Only 64 lowercase hex characters, the output form of digest, are stored; anything else
        // returns false.
        if (subscriptionId.isBlank() || !fingerprint.matches(Regex("[0-9a-f]{64}"))) return false
        val key = scopeKey(subscriptionId)
        // Copied so that the set read from preferences is not changed in place.
        val current = preferences.getStringSet(key, emptySet())?.toMutableSet() ?: mutableSetOf()
        // Returns the new state: true when the fingerprint was added, false when it was removed.
        val nowFavorite = if (current.remove(fingerprint)) false else current.add(fingerprint).let { true }
        preferences.edit().putStringSet(key, current).apply()
        return nowFavorite
    }

    companion object {
        private val gson = Gson()

        private fun scopeKey(subscriptionId: String): String = "subscription_${digest(subscriptionId)}"

        fun fingerprint(profile: ProfileItem, rawConfig: String? = null): String {
            val payload = profile.configType.takeIf { it == EConfigType.CUSTOM }
                ?.let { rawConfig }
                ?.takeIf { it.isNotBlank() }
                ?.let { raw ->
                    runCatching {
                        // Parse errors, a non-object root or a missing "outbounds" all give null,
                        // which falls back to the profile tree.
                        JsonParser.parseString(raw).asJsonObject.get("outbounds")
                    }
                        .getOrNull()
                        ?.takeIf { it.isJsonArray && it.asJsonArray.size() > 0 }
                }
                ?: gson.toJsonTree(
                    profile.copy(
                        subscriptionId = "",
                        addedTime = 0,
                        // Only custom profiles keep their remark in the fingerprint.
                        remarks = if (profile.configType == EConfigType.CUSTOM) profile.remarks else "",
                        description = null
                    )
                )
            // The type prefix makes an identical payload under two config types hash differently.
            return digest("${profile.configType.name}:${canonical(payload)}")
        }

        /**
         * Object keys are sorted recursively and arrays keep their order, so {"b":1,"a":2} becomes
         * {"a":2,"b":1}.
         */
        private fun canonical(value: JsonElement): String = when {
            value.isJsonObject -> value.asJsonObject.entrySet()
                .sortedBy { it.key }
                .joinToString(prefix = "{", postfix = "}") { "${gson.toJson(it.key)}:${canonical(it.value)}" }

            value.isJsonArray -> value.asJsonArray.joinToString(prefix = "[", postfix = "]") { canonical(it) }
            else -> value.toString()
        }

        /**
         * 32 bytes become 64 lowercase hex characters, the form toggle checks.
         */
        private fun digest(value: String) = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
