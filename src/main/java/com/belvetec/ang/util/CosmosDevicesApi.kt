/*
 * Fetches the device quota through CosmosAccountApi with the "android_devices" action and strictly
 * validates the JSON reply into CosmosDevices. load sends the auth body and passes the reply to
 * parse. parse reads flags, counts and plans through the private helpers, whose require calls
 * throw on any bad shape or value. runCatching turns every such failure into one
 * CosmosAuthException.
 */
package com.belvetec.ang.util

import com.google.gson.JsonElement
import com.google.gson.JsonObject

object CosmosDevicesApi {
    fun load(auth: CosmosPaymentAuth): CosmosDevices =
        parse(CosmosAccountApi.request("android_devices", auth.body()))

    // Any validation failure is reported as a single user-facing error.
    fun parse(json: JsonObject): CosmosDevices = runCatching {
        val unlimited = parseFlag(json, "unlimited")
        val canPurchase = parseFlag(json, "canPurchase")
        val devicesUsed = parseCount(json, "devicesUsed", 0..1_000_000)
        val deviceLimit = parseCount(json, "deviceLimit", 1..1_000_000)
        // An unlimited account must have no limit and must not offer purchases.
        require(!unlimited || (deviceLimit == null && !canPurchase))
        // A missing or non-array plans field throws here and is caught below.
        val plans = json.getAsJsonArray("plans").map { item ->
            val planJson = item.asJsonObject
            // The key must equal "device_" plus the count, so 5 devices requires the key
            // "device_5".
            val devices = requireNotNull(parseCount(planJson, "devices", 1..1_000))
            CosmosRenewalPlan(
                key = planJson.get("key").asString.also { require(it == "device_$devices") },
                months = 0,
                amountRubles = requireNotNull(parseCount(planJson, "amountRub", 1..1_000_000)),
                devices = devices
            )
        }
        // Allows at most 20 plans, and their keys must be unique.
        require(plans.size <= 20 && plans.map { it.key }.distinct().size == plans.size)
        // Purchasing is only valid with a known limit and at least one plan.
        require(!canPurchase || deviceLimit != null && plans.isNotEmpty())
        CosmosDevices(
            devicesUsed = devicesUsed,
            deviceLimit = deviceLimit,
            unlimited = unlimited,
            canPurchase = canPurchase,
            reason = json.get("reason")?.takeUnless(JsonElement::isJsonNull)?.asString,
            plans = plans,
            access = CosmosSubscriptionAccess.parse(json)
        )
    }.getOrElse {
        // The original cause is discarded, and only this message reaches the caller.
        throw CosmosAuthException("Не удалось загрузить устройства. Повторите попытку.")
    }

    private fun parseCount(json: JsonObject, key: String, range: IntRange): Int? {
        val element = json.get(key) ?: return null
        if (element.isJsonNull) return null
        // The digit-only check rejects negatives, decimals and exponent forms such as 1e3.
        require(
            element.isJsonPrimitive && element.asJsonPrimitive.isNumber &&
                element.asString.matches(Regex("^[0-9]+$"))
        )
        // A digit string too large for Int makes toInt throw, which parse catches like any other
        // failure.
        return element.asString.toInt().also { require(it in range) }
    }

    private fun parseFlag(json: JsonObject, key: String): Boolean {
        val element = json.get(key)
        // A missing key also fails here, because calling a method on the null element throws.
        require(element.isJsonPrimitive && element.asJsonPrimitive.isBoolean)
        return element.asBoolean
    }
}
