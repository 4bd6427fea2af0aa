/*
 * Fetches and validates pages of purchase history: load adds a beforeId cursor to the auth body,
 * sends the android_payment_history request and hands the reply to parse, whose require checks
 * throw IllegalArgumentException on any malformed or oversized page.
 */
package com.belvetec.ang.util

import com.google.gson.JsonObject

object CosmosPurchaseHistory {
    /** Requests one page of the account's purchase history. */
    fun load(auth: CosmosPaymentAuth, before: Long = 0): CosmosPurchasePage {
        val body = auth.body().also { it.addProperty("beforeId", before) }
        return parse(CosmosAccountApi.request("android_payment_history", body))
    }

    private fun JsonObject.number(key: String): Long {
        val value = get(key).asJsonPrimitive
        // Only plain literals of 1 to 16 digits pass, so negatives, fractions and exponents fail,
        // and 16 digits always fit in a Long.
        require(value.isNumber && value.asString.matches(Regex("[0-9]{1,16}")))
        return value.asLong
    }

    /** Parses a bounded page with strict ordering and cursor validation. */
    fun parse(json: JsonObject): CosmosPurchasePage {
        val raw = json.getAsJsonArray("purchases")
        require(raw.size() <= 50)
        val purchases = raw.map {
            val item = it.asJsonObject
            CosmosPurchase(
                item.number("id"), item["title"].asString, item.number("amountRub"),
                item["currency"].asString, item["status"].asString,
                item["type"].asString, item["createdAt"].asString
            ).also { purchase ->
                require(purchase.id > 0 && purchase.title.length <= 200 &&
                    purchase.currency.matches(Regex("[A-Z]{3}")) &&
                    purchase.created.length <= 40 &&
                    purchase.status in setOf("completed", "paid", "pending", "failed", "canceled") &&
                    purchase.type in setOf("new", "renewal", "device_limit", "other"))
            }
        }
        // Ids must strictly decrease, e.g. 9, 7, 4 passes, while 9, 9 or 4, 7 fails.
        require(purchases.asSequence().windowed(2).all { it[0].id > it[1].id })
        val next = json.get("nextBeforeId")?.takeIf { !it.isJsonNull }?.let { json.number("nextBeforeId") }
        // A cursor must equal the last item's id, so an empty page cannot carry one.
        next?.let { require(purchases.isNotEmpty() && it == purchases.last().id) }
        return CosmosPurchasePage(purchases, next)
    }
}
