/*
 * Builds the request bodies for the payment actions sent through CosmosAccountApi.request, and
 * checks each response before turning it into plans or invoices. Each public call starts from
 * CosmosPaymentAuth.body(), adds its own fields and posts them under an action name. The JSON that
 * comes back goes to parsePlans or parseInvoice. These run inside runCatching, so a missing field,
 * a wrong type or an out-of-range number becomes one CosmosAuthException with a message for the
 * user. Checkout and subscription links are validated before they reach the result.
 */
package com.belvetec.ang.util

import com.google.gson.JsonObject
import java.net.URI

internal object CosmosPaymentApi {
    /**
     * Only these status strings pass parseInvoice; any other value fails the whole invoice.
     */
    private val knownStates = setOf(
        "payment_pending", "waiting_payment", "paid", "provisioned", "canceled",
    )
    /**
     * Allows 1 to 128 ASCII letters, digits, underscores or hyphens; it is applied to plan keys
     * and order ids.
     */
    private val identifier = Regex("^[A-Za-z0-9_-]{1,128}$")

    fun plans(auth: CosmosPaymentAuth, promoCode: String = ""): List<CosmosRenewalPlan> {
        val body = auth.body()
        // A blank promo code is left out of the body; a non-blank one is sent trimmed.
        if (promoCode.isNotBlank()) body.addProperty("promoCode", promoCode.trim())
        return parsePlans(
            CosmosAccountApi.request("android_payment_plans", body),
        )
    }

    fun create(
        auth: CosmosPaymentAuth,
        plan: CosmosRenewalPlan,
        requestId: String,
        receiptEmail: String = "",
    ): CosmosPaymentInvoice =
        parseInvoice(
            CosmosAccountApi.request(
                "android_payment_create",
                createBody(auth, plan, requestId, receiptEmail),
            ),
        )

    internal fun createBody(
        auth: CosmosPaymentAuth,
        plan: CosmosRenewalPlan,
        requestId: String,
        receiptEmail: String = "",
    ): JsonObject = auth.body().apply {
        addProperty("checkoutVersion", 2)
        if (receiptEmail.isNotBlank()) addProperty("receiptEmail", receiptEmail.trim())
        addProperty("planKey", plan.key)
        addProperty("expectedAmountRub", plan.amountRubles)
        addProperty("requestId", requestId)
        addProperty("consent", true)
        // A plan with devices > 0 is a device-limit purchase and never carries a promo code. For
        // example, devices = 2 gives kind "device_limit", and plan.promoCode is dropped even if it
        // is set.
        addProperty("kind", if (plan.devices > 0) "device_limit" else "renewal")
        if (plan.devices == 0 && plan.promoCode.isNotBlank()) {
            addProperty("promoCode", plan.promoCode)
        }
    }

    fun status(auth: CosmosPaymentAuth, orderId: String): CosmosPaymentInvoice {
        val body = auth.body().apply { addProperty("orderId", orderId) }
        return parseInvoice(CosmosAccountApi.request("android_payment_status", body))
    }

    fun cancel(auth: CosmosPaymentAuth, orderId: String): CosmosPaymentInvoice {
        val body = auth.body().apply {
            addProperty("orderId", orderId)
            addProperty("abandonUnpaid", true)
        }
        return parseInvoice(CosmosAccountApi.request("android_payment_cancel", body))
    }

    /**
     * Returns raw unchanged only if every check passes; a URI parse error or a failed require
     * gives null. The third host also needs the exact path and a query of just token= plus 43 to
     * 128 URL-safe characters, so "token=abc" is rejected.
     */
    fun validCheckoutUrl(raw: String): String? = runCatching {
        val uri = URI(raw)
        require(raw.length in 15..4096 && uri.scheme == "https" && uri.userInfo == null &&
            uri.port in listOf(-1, 443))
        require(uri.host in setOf("pally.info", "pal24.pro", "vpn-payments.example"))
        if (uri.host == "vpn-payments.example") {
            require(uri.rawPath == "/payments/robokassa/android")
            require(Regex("^token=[A-Za-z0-9_-]{43,128}$").matches(uri.rawQuery.orEmpty()))
        }
        require(uri.rawFragment == null)
        raw
    }.getOrNull()

    /**
     * A missing key throws. Only a JSON number written as plain digits is accepted, so "12.0",
     * "-3" and "1e3" fail, and so does text too large for Int; the callers' runCatching catches
     * all of these.
     */
    private fun JsonObject.integer(key: String, range: IntRange): Int {
        val primitive = get(key).asJsonPrimitive
        require(primitive.isNumber && primitive.asString.matches(Regex("^[0-9]+$")))
        return primitive.asString.toInt().also { require(it in range) }
    }

    fun parsePlans(json: JsonObject): List<CosmosRenewalPlan> = runCatching {
        // The top-level promo code is copied into every plan.
        val sharedPromoCode = json.safeText("promoCode", 80)
        val plans = json.getAsJsonArray("plans").map { element ->
            val plan = element.asJsonObject
            val key = plan.get("key").asString
            require(identifier.matches(key))
            val amount = plan.integer("amountRub", 1..1_000_000)
            val months = plan.integer("months", 1..36)
            CosmosRenewalPlan(
                key = key,
                months = months,
                amountRubles = amount,
                originalAmountRub = if (plan.has("originalAmountRub")) {
                    // The original price may not be below the charged amount: with amount 900 it
                    // must be in 900..1_000_000. When it is absent it equals the amount.
                    plan.integer("originalAmountRub", amount..1_000_000)
                } else amount,
                discountPercent = plan.optionalInteger("discountPercent", 0..100),
                promoDiscountPercent = plan.optionalInteger("promoDiscountPercent", 0..100),
                discountLabel = plan.safeText("discountLabel", 120),
                promoCode = sharedPromoCode,
                bonusDays = plan.optionalInteger("bonusDays", 0..3650),
            )
        }
        // A list needs 1 to 12 plans with unique keys; one duplicate key rejects the whole list.
        require(plans.size in 1..12 && plans.map { it.key }.distinct().size == plans.size)
        plans
    }.getOrElse {
        // Any parse failure, whatever its cause, is replaced by this single user-facing exception.
        throw CosmosAuthException(
            "Не удалось загрузить тарифы. Повторите попытку.",
        )
    }

    /**
     * An absent key gives 0, but a present value that is invalid still fails.
     */
    private fun JsonObject.optionalInteger(key: String, range: IntRange) =
        if (has(key)) integer(key, range) else 0

    /**
     * An absent key gives "", while an explicit JSON null fails the isJsonPrimitive check.
     */
    private fun JsonObject.safeText(key: String, limit: Int): String {
        val primitive = get(key) ?: return ""
        require(primitive.isJsonPrimitive && primitive.asJsonPrimitive.isString)
        val text = primitive.asString
        // Reject control characters and bidirectional embedding/isolate marks
        require(text.length <= limit && text.none { it.isISOControl() || it.code in 0x202A..0x202E || it.code in 0x2066..0x2069 })
        return text
    }

    fun parseInvoice(json: JsonObject): CosmosPaymentInvoice = runCatching {
        val orderId = json.get("orderId").asString
        val planKey = json.get("planKey").asString
        val status = json.get("status").asString
        require(identifier.matches(orderId) && identifier.matches(planKey))
        require(status in knownStates)
        // An absent or null URL gives null, but a present URL that fails validation rejects the
        // whole invoice instead of being dropped.
        val checkoutUrl = json.get("checkoutUrl")?.takeUnless { it.isJsonNull }?.asString
            ?.let { validCheckoutUrl(it) ?: throw IllegalArgumentException() }
        val subscriptionUrl = json.get("subscriptionUrl")?.takeUnless { it.isJsonNull }?.asString
            ?.let { CosmosSubscriptionLink.validate(it) ?: throw IllegalArgumentException() }
        val existingOrder = json.get("existingOrder")?.let { value ->
            require(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean)
            value.asBoolean
        } ?: false
        val orderType = json.get("orderType")?.asString ?: "renewal"
        require(orderType in setOf("renewal", "new", "device_limit"))
        // devicesAdded is read and required only for device_limit orders; other order types get 0.
        val devicesAdded = if (orderType == "device_limit") {
            json.integer("devicesAdded", 1..1000)
        } else 0
        val checkoutDismissed = json.get("checkoutDismissed")?.let { value ->
            require(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean)
            value.asBoolean
        } ?: false
        // checkoutDismissed is forced to false once the status is paid or provisioned.
        CosmosPaymentInvoice(
            orderId = orderId,
            planKey = planKey,
            amountRub = json.integer("amountRub", 1..1_000_000),
            status = status,
            checkoutUrl = checkoutUrl,
            subscriptionUrl = subscriptionUrl,
            existingOrder = existingOrder,
            orderType = orderType,
            devicesAdded = devicesAdded,
            checkoutDismissed = checkoutDismissed && status !in setOf("paid", "provisioned"),
        )
    }.getOrElse { throw CosmosAuthException("Не удалось проверить счёт. Повторите проверку позже.") }
}
