/*
 * Parses the optional "access" object of a JSON response into status, expiry, device-limit flags
 * and timestamps. It returns null when the field is absent or JSON null. Any value of the wrong
 * type or outside the allowed set throws rather than yielding a partial result.
 */
package com.belvetec.ang.util

import com.google.gson.JsonObject

data class CosmosSubscriptionAccess(
    val status: String?,
    val expireSeconds: Long?,
    val deviceLimitExceeded: Boolean,
    val deviceLimitBlocked: Boolean,
    val warningAt: Long?,
    val blockAt: Long?,
    val checkedAt: Long?
) {
    companion object {
        fun parse(parent: JsonObject): CosmosSubscriptionAccess? {
            val access = parent.get("access")?.takeUnless { it.isJsonNull }?.asJsonObject ?: return null
            val status = access.get("status")?.takeUnless { it.isJsonNull }?.run {
                require(isJsonPrimitive && asJsonPrimitive.isString)
                asString.also { value -> require(value in setOf("ACTIVE", "DISABLED", "EXPIRED", "LIMITED")) }
            }
            val blocked = access.parseFlag("deviceLimitBlocked")
            // A blocked device limit is accepted only together with the DISABLED status.
            require(!blocked || status == "DISABLED")
            val warningAt = access.parseTime("warningAt")
            val blockAt = access.parseTime("blockAt")
            // Warning and block times must both be present or both absent, and block may not
            // precede warning.
            require((warningAt == null && blockAt == null) || (warningAt != null && blockAt != null && blockAt >= warningAt))
            return CosmosSubscriptionAccess(
                status = status,
                expireSeconds = access.parseTime("expireSeconds"),
                deviceLimitExceeded = access.parseFlag("deviceLimitExceeded"),
                deviceLimitBlocked = blocked,
                warningAt = warningAt,
                blockAt = blockAt,
                checkedAt = access.parseTime("checkedAt")
            )
        }

        private fun JsonObject.parseTime(name: String): Long? {
            val value = get(name)?.takeUnless { it.isJsonNull } ?: return null
            require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber)
            val text = value.asString
            // Digits-only text rejects negatives, decimals and exponent forms.
            require(text.matches(Regex("^[0-9]+$")))
            // The value must be at least 1 and below the fixed upper bound.
            return text.toLong().also { require(it in 1..<253402300800L) }
        }

        private fun JsonObject.parseFlag(name: String): Boolean {
            val value = get(name)
            // The flag is mandatory and must be a JSON boolean.
            require(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean)
            return value.asBoolean
        }
    }
}
