// State and answers of the vendor-server stand-in (see StubServer.kt): accounts, registration,
// trial, subscriptions and their devices, payments, purchase history, giveaways and TV pairing.
// Callers hold the lock on this object.
package cosmos.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.Instant

class StubState(val seed: JsonObject) {
    class Server(val title: String, val host: String, val port: Int, val id: String)
    class Device(val name: String, val platform: String, val osVersion: String, val appVersion: String, val createdAt: Long) {
        var lastSeen = createdAt
    }
    class Subscription(var token: String, var expire: Long, var deviceLimit: Int, val format: String, val servers: List<String>) {
        val devices = linkedMapOf<String, Device>()
        val url get() = "https://sub.alpha.example/$token"
    }
    class Account(val email: String, val password: String, val token: String, var subscription: String?, var trialUsed: Boolean, val receiptEmailRequired: Boolean) {
        val purchases = mutableListOf<JsonObject>()
    }
    class Challenge(val email: String, val password: String, val code: String, val expiresAt: Long)
    class Order(val id: String, val requestId: String, val account: Account?, var subscription: Subscription?, val planKey: String, val amount: Int, val months: Int, val devices: Int) {
        var status = "waiting_payment"
    }
    class TvSession(val code: String, val expiresAt: Long, val name: String) {
        var status = "pending"
        var subscriptionUrl: String? = null
    }

    private val random = SecureRandom()
    var offset = 0L
    fun now() = Instant.now().epochSecond + offset

    val servers = seed.getAsJsonObject("servers").entrySet().associate { (key, value) ->
        val item = value.asJsonObject
        key to Server(item["title"].asString, item["host"].asString, item["port"].asInt, item["id"].asString)
    }
    val listening = seed.getAsJsonArray("listening").map { it.asString }
    val subscriptions = linkedMapOf<String, Subscription>()
    val accounts = mutableListOf<Account>()
    val challenges = linkedMapOf<String, Challenge>()
    val orders = linkedMapOf<String, Order>()
    private val resets = mutableMapOf<String, String>()
    private val tvSessions = mutableMapOf<String, TvSession>()
    private val joined = mutableMapOf<String, MutableSet<String>>()
    private var nextPurchase = 100L
    /** What the app reported: error reports and install statistics, as received. */
    val reports = mutableListOf<JsonObject>()
    val telemetry = mutableListOf<JsonObject>()
    var release: JsonObject? = seed.getAsJsonObject("release")
    /** Hosts whose connection breaks after the headers, as a dropped network does. */
    val dropping = mutableSetOf<String>()

    init {
        seed.getAsJsonArray("subscriptions").map { it.asJsonObject }.forEach {
            subscriptions[it["token"].asString] = Subscription(
                it["token"].asString, now() + it["expireDays"].asLong * 86_400, it["deviceLimit"].asInt,
                it["format"].asString, it.getAsJsonArray("servers").map { s -> s.asString },
            )
        }
        seed.getAsJsonArray("accounts").map { it.asJsonObject }.forEach {
            accounts += Account(
                it["email"].asString, it["password"].asString, token(), it["subscription"]?.asString, it["trialUsed"].asBoolean,
                it["receiptEmailRequired"]?.asBoolean ?: false,
            ).apply { it.getAsJsonArray("purchases").forEach { p -> addPurchase(this, p.asJsonObject.deepCopy()) } }
        }
    }

    private fun token(length: Int = 43): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"
        return String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })
    }

    private fun digits(count: Int) = String(CharArray(count) { '0' + random.nextInt(10) })

    private fun addPurchase(account: Account, purchase: JsonObject) {
        purchase.addProperty("id", nextPurchase++)
        purchase.addProperty("currency", "RUB")
        account.purchases.add(0, purchase)
    }

    private fun ok(vararg fields: Pair<String, Any?>) = 200 to json(*fields, "ok" to true)

    private fun json(vararg fields: Pair<String, Any?>) = JsonObject().apply {
        fields.forEach { (key, value) ->
            when (value) {
                null -> add(key, com.google.gson.JsonNull.INSTANCE)
                is Boolean -> addProperty(key, value)
                is Number -> addProperty(key, value)
                is String -> addProperty(key, value)
                is com.google.gson.JsonElement -> add(key, value)
                else -> error("$key: $value")
            }
        }
    }

    private fun fail(code: String, status: Int = 400) = status to StubServer.error(code)

    private fun tokenOf(url: String?) = url?.substringAfter("://")?.substringAfter('/')?.trimEnd('/')

    // region account API
    fun account(action: String, body: JsonObject): Pair<Int, JsonObject> {
        fun text(key: String) = body[key]?.takeIf { it.isJsonPrimitive }?.asString
        return when (action) {
            "android_account_login" -> accounts.firstOrNull { it.email == text("email") && it.password == text("password") }
                ?.let(::session) ?: fail("invalid_credentials", 401)
            "android_register_start" -> {
                val email = text("email").orEmpty()
                val password = text("password").orEmpty()
                when {
                    !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> fail("invalid_email")
                    password.length < 8 -> fail("invalid_password")
                    body["consent"]?.asBoolean != true -> fail("consent_required")
                    accounts.any { it.email == email } -> fail("email_unavailable")
                    else -> {
                        val challenge = token()
                        val code = digits(6)
                        challenges[challenge] = Challenge(email, password, code, now() + 600)
                        StubServer.log("registration code for $email: $code")
                        ok("challenge" to challenge)
                    }
                }
            }
            "android_register_verify" -> {
                val challenge = challenges[text("challenge")] ?: return fail("invalid_challenge")
                when {
                    challenge.expiresAt <= now() -> fail("challenge_expired")
                    challenge.code != text("code") -> fail("invalid_code")
                    else -> {
                        challenges.remove(text("challenge"))
                        Account(challenge.email, challenge.password, token(), null, false, false).also { accounts += it }.let(::session)
                    }
                }
            }
            "android_account" -> accountOf(body)?.let(::session) ?: fail("invalid_token", 401)
            "android_account_logout" -> ok()
            "android_trial_status" -> {
                val account = accountOf(body) ?: return fail("invalid_token", 401)
                val reason = when {
                    activeSubscription(account) != null -> "subscription_active"
                    account.trialUsed -> "trial_used"
                    else -> null
                }
                ok("eligible" to (reason == null), "reason" to reason, "pending" to false, "days" to 3)
            }
            "android_trial_activate" -> {
                val account = accountOf(body) ?: return fail("invalid_token", 401)
                when {
                    activeSubscription(account) != null -> fail("subscription_active")
                    account.trialUsed -> fail("trial_used")
                    else -> {
                        val sub = Subscription(token(24), now() + 3 * 86_400, 1, "json", listOf("nl-1", "de-1"))
                        subscriptions[sub.token] = sub
                        account.subscription = sub.token
                        account.trialUsed = true
                        session(account)
                    }
                }
            }
            "android_payment_plans" -> plans(body, text("promoCode"))
            "android_payment_create" -> create(body)
            "android_payment_status" -> order(body)?.let { ok(*invoice(it)) } ?: fail("order_not_found")
            "android_payment_cancel" -> {
                val order = order(body) ?: return fail("order_not_found")
                when (order.status) {
                    "waiting_payment" -> order.status = "canceled"
                    "paid", "provisioned" -> return fail("payment_processing")
                }
                ok(*invoice(order))
            }
            "android_payment_history" -> {
                val account = accountOf(body) ?: return fail("account_required")
                val before = body["beforeId"]?.asLong ?: 0L
                val page = account.purchases.filter { before == 0L || it["id"].asLong < before }.take(5)
                val more = account.purchases.any { it["id"].asLong < (page.lastOrNull()?.get("id")?.asLong ?: 0L) }
                ok("purchases" to StubServer.array(page), "nextBeforeId" to if (more) page.last()["id"].asLong else null)
            }
            "android_devices" -> {
                val sub = subscriptionOf(body) ?: return if (authFailed(body)) fail("subscription_invalid") else
                    ok("unlimited" to false, "canPurchase" to false, "plans" to JsonArray(), "reason" to "no_subscription")
                ok("unlimited" to false, "canPurchase" to true, "devicesUsed" to sub.devices.size, "deviceLimit" to sub.deviceLimit,
                    "plans" to StubServer.array(seed.getAsJsonArray("devicePlans").map { p ->
                        p.asJsonObject.deepCopy().apply { addProperty("key", "device_${get("devices").asInt}") }
                    }), "access" to access(sub))
            }
            "android_devices_list" -> {
                val sub = subscriptionOf(body) ?: return fail("subscription_invalid")
                val current = text("currentHwid")
                ok("devices" to StubServer.array(sub.devices.map { (hwid, d) ->
                    json("name" to d.name, "platform" to d.platform, "osVersion" to d.osVersion, "appVersion" to d.appVersion,
                        "createdAt" to Instant.ofEpochSecond(d.createdAt).toString(), "lastSeenAt" to Instant.ofEpochSecond(d.lastSeen).toString(),
                        "isCurrent" to (hwid == current))
                }), "devicesUsed" to sub.devices.size, "deviceLimit" to sub.deviceLimit, "unlimited" to false, "canReset" to true,
                    "access" to access(sub))
            }
            "android_devices_reset" -> {
                val operation = text("operationId") ?: return fail("invalid_request")
                resets[operation]?.let { return ok("status" to "completed", "subscriptionUrl" to it) }
                if (body["confirm"]?.asBoolean != true || body.has("accountToken")) return fail("invalid_request")
                val sub = subscriptions[tokenOf(text("subscriptionUrl"))] ?: return fail("subscription_invalid")
                subscriptions.remove(sub.token)
                sub.token = token(24)
                sub.devices.clear()
                subscriptions[sub.token] = sub
                accounts.filter { it.subscription == tokenOf(text("subscriptionUrl")) }.forEach { it.subscription = sub.token }
                resets[operation] = sub.url
                ok("status" to "completed", "subscriptionUrl" to sub.url)
            }
            "android_giveaways" -> ok("giveaways" to giveaways(participantKey(body)))
            "android_giveaway_join" -> {
                val key = participantKey(body) ?: return fail("account_required")
                val id = text("id")
                val item = seed.getAsJsonArray("giveaways").map { it.asJsonObject }.firstOrNull { it["id"].asString == id }
                    ?: return fail("giveaway_not_found")
                if (item["status"].asString != "published") return fail("giveaway_closed")
                // The stand-in has no Telegram to check membership against: no account has it linked.
                if (item["telegramRequired"].asBoolean) return fail("telegram_link_required")
                joined.getOrPut(key) { mutableSetOf() } += id!!
                ok("giveaways" to giveaways(key))
            }
            "android_error_report" -> ok().also { reports += body }
            "android_telemetry" -> ok().also { telemetry += body }
            else -> fail("invalid_request")
        }
    }

    private fun session(account: Account) = ok("accountToken" to account.token, "subscriptionUrl" to account.subscription?.let { subscriptions[it]?.url })

    private fun accountOf(body: JsonObject): Account? {
        body["accountToken"]?.asString?.let { token -> return accounts.firstOrNull { it.token == token } }
        val token = tokenOf(body["subscriptionUrl"]?.asString) ?: return null
        return accounts.firstOrNull { it.subscription == token }
    }

    private fun authFailed(body: JsonObject) = if (body.has("accountToken")) accountOf(body) == null
    else subscriptions[tokenOf(body["subscriptionUrl"]?.asString)] == null

    private fun subscriptionOf(body: JsonObject): Subscription? =
        if (body.has("accountToken")) accountOf(body)?.subscription?.let(subscriptions::get)
        else subscriptions[tokenOf(body["subscriptionUrl"]?.asString)]

    private fun activeSubscription(account: Account) = account.subscription?.let(subscriptions::get)?.takeIf { it.expire > now() }

    /** The access status follows the term and the number of devices against the limit. */
    private fun access(sub: Subscription) = json(
        "status" to if (sub.expire <= now()) "EXPIRED" else "ACTIVE",
        "deviceLimitExceeded" to (sub.devices.size > sub.deviceLimit),
        "deviceLimitBlocked" to false,
        "expireSeconds" to sub.expire,
        "checkedAt" to now(),
    )
    // endregion

    // region payments
    private fun promo(code: String?): Pair<Int, String?> {
        if (code.isNullOrBlank()) return 0 to null
        val promo = seed.getAsJsonObject("promoCodes")[code.trim().uppercase()]?.asJsonObject ?: return -1 to "promo_invalid"
        return when {
            promo["expired"]?.asBoolean == true -> -1 to "promo_expired"
            promo["exhausted"]?.asBoolean == true -> -1 to "promo_exhausted"
            else -> promo["percent"].asInt to null
        }
    }

    private fun planList(promoCode: String?): List<JsonObject> {
        val percent = promo(promoCode).first.coerceAtLeast(0)
        return seed.getAsJsonArray("plans").map { it.asJsonObject.deepCopy() }.onEach { plan ->
            if (percent > 0) {
                val amount = plan["amountRub"].asInt
                plan.addProperty("originalAmountRub", plan["originalAmountRub"]?.asInt ?: amount)
                plan.addProperty("amountRub", amount * (100 - percent) / 100)
                plan.addProperty("promoDiscountPercent", percent)
            }
        }
    }

    private fun plans(body: JsonObject, promoCode: String?): Pair<Int, JsonObject> {
        if (authFailed(body)) return fail("invalid_token", 401)
        promo(promoCode).second?.let { return fail(it) }
        val answer = ok("plans" to StubServer.array(planList(promoCode)))
        if (!promoCode.isNullOrBlank()) answer.second.addProperty("promoCode", promoCode.trim().uppercase())
        return answer
    }

    private fun create(body: JsonObject): Pair<Int, JsonObject> {
        val account = accountOf(body)
        val sub = subscriptionOf(body)
        if (account == null && sub == null) return fail("invalid_token", 401)
        if (body["consent"]?.asBoolean != true) return fail("consent_required")
        val requestId = body["requestId"]?.asString ?: return fail("invalid_request")
        val planKey = body["planKey"]?.asString.orEmpty()
        val devices = body["kind"]?.asString == "device_limit"
        orders.values.firstOrNull { it.requestId == requestId }?.let { existing ->
            return if (existing.planKey != planKey) fail("request_conflict") else ok(*invoice(existing), "existingOrder" to true)
        }
        val promoCode = body["promoCode"]?.asString
        if (!devices) promo(promoCode).second?.let { return fail(it) }
        val (amount, months, count) = if (devices) {
            if (sub == null) return fail("no_subscription")
            val plan = seed.getAsJsonArray("devicePlans").map { it.asJsonObject }.firstOrNull { "device_${it["devices"].asInt}" == planKey }
                ?: return fail("invalid_plan")
            Triple(plan["amountRub"].asInt, 0, plan["devices"].asInt)
        } else {
            val plan = planList(promoCode).firstOrNull { it["key"].asString == planKey } ?: return fail("invalid_plan")
            Triple(plan["amountRub"].asInt, plan["months"].asInt, 0)
        }
        if (body["expectedAmountRub"]?.asInt != amount) return fail("price_changed")
        if (account?.receiptEmailRequired == true) {
            val email = body["receiptEmail"]?.asString ?: return fail("receipt_email_required")
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) || email.endsWith("@local.cabinet")) return fail("receipt_email_invalid")
        }
        val order = Order("ord-${token(12)}", requestId, account, sub, planKey, amount, months, count)
        orders[order.id] = order
        return ok(*invoice(order))
    }

    private fun order(body: JsonObject): Order? {
        val order = orders[body["orderId"]?.asString] ?: return null
        val account = accountOf(body)
        return order.takeIf { (account != null && it.account == account) || (it.subscription != null && it.subscription == subscriptionOf(body)) }
    }

    private fun invoice(order: Order): Array<Pair<String, Any?>> = arrayOf(
        "orderId" to order.id, "planKey" to order.planKey, "status" to order.status, "amountRub" to order.amount,
        "checkoutUrl" to if (order.status == "waiting_payment") "https://vpn-payments.example/payments/robokassa/android?token=${order.id.padEnd(43, 'x')}" else null,
        "orderType" to when {
            order.devices > 0 -> "device_limit"
            order.subscription == null -> "new"
            else -> "renewal"
        },
        "devicesAdded" to order.devices.takeIf { it > 0 },
        "subscriptionUrl" to order.subscription?.url?.takeIf { order.status == "provisioned" },
    )

    /** A paid invoice is provisioned at once: the term or the device limit grows. */
    fun provision(orderId: String) {
        val order = orders.getValue(orderId)
        check(order.status == "waiting_payment") { "order ${order.status}" }
        val sub = order.subscription ?: Subscription(token(24), now(), 3, "json", listOf("nl-1", "de-1")).also {
            subscriptions[it.token] = it
            order.account?.subscription = it.token
            order.subscription = it
        }
        if (order.devices > 0) sub.deviceLimit += order.devices
        else sub.expire = maxOf(sub.expire, now()) + order.months * 30L * 86_400
        order.status = "provisioned"
        order.account?.let {
            addPurchase(it, json("title" to if (order.devices > 0) "Ещё ${order.devices} устр." else "Cosmos на ${order.months} мес.",
                "amountRub" to order.amount, "status" to "completed", "type" to if (order.devices > 0) "device_limit" else "renewal",
                "createdAt" to Instant.ofEpochSecond(now()).toString()))
        }
    }
    // endregion

    // region giveaways
    private fun participantKey(body: JsonObject) = accountOf(body)?.email ?: subscriptionOf(body)?.token

    private fun giveaways(key: String?) = StubServer.array(seed.getAsJsonArray("giveaways").map { it.asJsonObject }.map { item ->
        val id = item["id"].asString
        json(
            "id" to id, "title" to item["title"].asString, "description" to item["description"].asString,
            "status" to item["status"].asString,
            "ends_at" to Instant.ofEpochSecond(now() + item["endsInDays"].asLong * 86_400).toString(),
            "prizes" to item["prizes"].deepCopy(), "telegram_required" to item["telegramRequired"].asBoolean,
            "telegram_channel_url" to item["telegramChannelUrl"]?.asString,
            "telegram_state" to "link_required".takeIf { item["telegramRequired"].asBoolean },
            "participant_count" to joined.values.count { id in it },
            "participant" to if (key != null && id in joined[key].orEmpty()) json(
                "joined" to true, "tickets" to 1, "invited_count" to 0,
                "referral_url" to "https://service.example/?action=giveaway&id=$id&ref=${key.hashCode().toUInt().toString(16)}",
            ) else null,
        )
    })
    // endregion

    // region TV pairing
    fun tv(action: String, body: JsonObject): Pair<Int, JsonObject> {
        if (action == "approve") {
            val session = tvSessions.values.firstOrNull { it.code == body["code"]?.asString && it.status == "pending" }
                ?: return fail("not_found")
            if (session.expiresAt <= now()) return fail("expired")
            val sub = subscriptionOf(body) ?: return fail("no_subscription")
            if (sub.expire <= now()) return fail("subscription_expired")
            if (sub.devices.size >= sub.deviceLimit) return fail("device_limit_exceeded")
            sub.devices["tv-${session.code}"] = Device(session.name, "Android TV", "", "", now())
            session.status = "approved"
            session.subscriptionUrl = sub.url
            return ok("status" to "approved")
        }
        val secret = body["deviceSecret"]?.asString?.takeIf { Regex("[A-Za-z0-9_-]{43}").matches(it) } ?: return fail("invalid_request")
        var session = tvSessions[secret]
        if (session != null && session.status == "pending" && session.expiresAt <= now()) session.status = "expired"
        when (action) {
            "start" -> if (session == null || session.status != "pending") {
                session = TvSession(digits(8), now() + 600, body["deviceName"]?.asString ?: "Телевизор")
                tvSessions[secret] = session
            }
            "poll" -> session ?: return fail("not_found")
            "ack" -> session?.takeIf { it.status == "approved" || it.status == "completed" }?.status = "completed"
            "cancel" -> session?.takeIf { it.status == "pending" }?.status = "canceled"
            else -> return fail("invalid_request")
        }
        val current = session ?: return fail("not_found")
        return when (current.status) {
            "pending" -> ok("status" to "pending", "code" to current.code, "expiresAt" to current.expiresAt)
            "approved" -> ok("status" to "approved", "subscriptionUrl" to current.subscriptionUrl)
            else -> ok("status" to current.status)
        }
    }
    // endregion

    // region files
    fun messages() = json("schema" to 1, "messages" to StubServer.array(seed.getAsJsonArray("messages").map {
        it.asJsonObject.deepCopy().apply { addProperty("starts_at", now() - 3_600); addProperty("ends_at", now() + 7 * 86_400) }
    }))

    /** JSON configs whose outbounds name the stand-in's nodes, or the same servers as share links in base64. */
    fun subscriptionBody(sub: Subscription): String {
        val items = sub.servers.map(servers::getValue)
        if (sub.format == "links") return StubServer.base64(items.joinToString("\n") { server ->
            "vless://${server.id}@${server.host}:${server.port}?encryption=none&security=tls&sni=${server.host}&type=ws&path=%2Fcosmos#" +
                java.net.URLEncoder.encode(server.title, "UTF-8").replace("+", "%20")
        })
        return StubServer.array(items.map { server ->
            json(
                "remarks" to server.title,
                "inbounds" to StubServer.array(listOf(json("tag" to "socks", "port" to 10808, "listen" to "127.0.0.1", "protocol" to "socks"))),
                "outbounds" to StubServer.array(listOf(
                    json("tag" to "proxy", "protocol" to "vless",
                        "settings" to json("vnext" to StubServer.array(listOf(json("address" to server.host, "port" to server.port,
                            "users" to StubServer.array(listOf(json("id" to server.id, "encryption" to "none"))))))),
                        "streamSettings" to json("network" to "tcp", "security" to "reality",
                            "realitySettings" to json("serverName" to "www.example.com", "publicKey" to "stub-public-key", "shortId" to "6ba85179e30d4fc2"))),
                    json("tag" to "direct", "protocol" to "freedom"),
                )),
            )
        }).toString()
    }
    // endregion
}
