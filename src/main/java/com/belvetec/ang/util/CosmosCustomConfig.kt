/*
 * Rewrites a user-supplied JSON config so its inbounds shrink to one local SOCKS listener on the
 * given port, leaving outbounds and other root fields as they are. forHev parses the text,
 * validates outbounds and inbounds, picks or creates an inbound, makes it the only entry, rewrites
 * its fields and settings, then serializes the tree. Bad input raises IllegalArgumentException.
 */
package com.belvetec.ang.util

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.Strictness

object CosmosCustomConfig {
    /**
     * Strict mode makes lenient or malformed JSON fail to parse instead of being accepted.
     */
    private val gson = GsonBuilder().setStrictness(Strictness.STRICT).create()

    fun forHev(raw: String, port: Int, username: String?, password: String?): String {
        require(port in 1..65_535) { "Invalid local SOCKS port" }
        // A parse failure, a non-object top level, or empty input (which Gson turns into null) all
        // give the same message.
        val root = try {
            gson.fromJson(raw, JsonObject::class.java)
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid custom JSON config")
        } ?: throw IllegalArgumentException("Invalid custom JSON config")
        // Every outbound must be an object with a non-blank string protocol; a missing or empty
        // list fails.
        val outbounds = root.get("outbounds")
        require(
            outbounds?.isJsonArray == true &&
                outbounds.asJsonArray.size() > 0 &&
                outbounds.asJsonArray.all { it.isJsonObject && string(it.asJsonObject, "protocol").isNotBlank() }
        ) { "Custom config must contain valid outbounds" }
        // A missing inbounds list is created; anything other than an array is rejected.
        val inbounds = root.get("inbounds")?.takeIf(JsonElement::isJsonArray)?.asJsonArray
            ?: root.get("inbounds")?.let { throw IllegalArgumentException("Invalid custom inbounds") }
            ?: JsonArray().also { root.add("inbounds", it) }
        require(inbounds.all { it.isJsonObject && string(it.asJsonObject, "protocol").isNotBlank() }) {
            "Invalid custom inbounds"
        }
        val entries = inbounds.map { it.asJsonObject }
        // Prefer an existing SOCKS inbound, then a mixed/HTTP one, otherwise add a new one with an unused tag.
        val inbound = entries.firstOrNull { string(it, "protocol") == "socks" }
            ?: entries.firstOrNull { string(it, "protocol") in setOf("mixed", "http") }
            ?: JsonObject().apply {
                // Appends "-cosmos" until the tag is unique: if socks and socks-cosmos exist, the
                // new tag is socks-cosmos-cosmos.
                val used = entries.map { string(it, "tag") }.toSet()
                var tag = "socks"
                while (tag in used) tag += "-cosmos"
                addProperty("tag", tag)
                inbounds.add(this)
            }
        // Only the chosen inbound is kept, rewritten as a local SOCKS listener.
        root.add("inbounds", JsonArray().apply { add(inbound) })
        // These overwrite a reused mixed or HTTP inbound too; its tag and other fields stay.
        inbound.addProperty("protocol", "socks")
        inbound.addProperty("listen", "127.0.0.1")
        inbound.addProperty("port", port)
        inbound.remove("streamSettings")
        inbound.add(
            "settings",
            JsonObject().apply {
                // This reads the old settings before add replaces them, so only userLevel carries
                // over.
                inbound.get("settings")?.asJsonObjectOrNull()?.get("userLevel")?.let { add("userLevel", it) }
                addProperty("udp", true)
                addProperty("ip", "127.0.0.1")
                // Password auth applies only when both credentials are non-null.
                if (username != null && password != null) {
                    addProperty("auth", "password")
                    add("accounts", JsonArray().apply {
                        add(JsonObject().apply { addProperty("user", username); addProperty("pass", password) })
                    })
                } else addProperty("auth", "noauth")
            },
        )
        return gson.toJson(root)
    }

    private fun JsonElement.asJsonObjectOrNull() = if (isJsonObject) asJsonObject else null

    // Returns the string value of the key, or "" when it is missing or not a JSON string.
    private fun string(obj: JsonObject, key: String) = obj.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString.orEmpty()
}
