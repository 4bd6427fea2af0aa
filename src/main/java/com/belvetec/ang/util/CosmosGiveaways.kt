/*
 * Fetches giveaway data from the Cosmos account API, validates it and turns it into CosmosGiveaway
 * objects. load and join send a request through CosmosAccountApi and pass the JSON reply to parse.
 * parse checks each field's type, length and range, and checks that related fields agree; a failed
 * check throws, so one malformed item rejects the whole reply. parse returns only visible
 * giveaways, and featured picks one of them to show. referralUrl and channelUrl return a URL only
 * when it has an exact shape, and return null otherwise, while error maps a CosmosAuthException
 * code to a Russian message for the user.
 */
package com.belvetec.ang.util

import com.google.gson.JsonObject
import java.net.URI
import java.time.Instant

object CosmosGiveaways {
    /**
     * The whole string must be a lowercase hex UUID in 8-4-4-4-12 groups, which is exactly 36
     * characters, the same as the length cap used for "id" in parse. Uppercase hex does not match.
     */
    private val idPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    // Prefers a visible giveaway that is open now, otherwise the first visible published one.
    fun featured(items: List<CosmosGiveaway>, now: Instant = Instant.now()): CosmosGiveaway? =
        items.firstOrNull { it.visible && it.open(now) }
            ?: items.firstOrNull { it.visible && it.status == "published" }

    /**
     * A null auth sends an empty JSON object, so the list can be loaded without signing in.
     */
    fun load(auth: CosmosPaymentAuth?): List<CosmosGiveaway> {
        val body = auth?.body() ?: JsonObject()
        return parse(CosmosAccountApi.request("android_giveaways", body))
    }

    /**
     * The id is checked inside apply, so a bad id throws before any request is sent. The reply is
     * the refreshed list, parsed the same way as in load.
     */
    fun join(auth: CosmosPaymentAuth, id: String): List<CosmosGiveaway> {
        val body = auth.body().apply {
            require(id.matches(idPattern))
            addProperty("id", id)
        }
        return parse(CosmosAccountApi.request("android_giveaway_join", body))
    }

    /**
     * Returns the input unchanged only when every check passes. runCatching turns a failed
     * require, a URI syntax error or a missing query into null. Values are compared raw, without
     * percent-decoding, so an encoded id never equals id.
     */
    fun referralUrl(value: String, id: String): String? = runCatching {
        val uri = URI(value)
        require(uri.scheme == "https" && uri.host == "service.example" && uri.port == -1 &&
            uri.rawUserInfo == null && uri.rawFragment == null && uri.rawPath == "/")
        // Splitting with limit 2 keeps any later '=' inside the value. A pair with no '=' fails
        // the size check.
        val query = uri.rawQuery.split('&').map {
            val parts = it.split('=', limit = 2)
            require(parts.size == 2)
            parts
        }
        // The size check together with set equality rejects repeated keys: "id=a&id=b&ref=c" has
        // three pairs but only two distinct keys.
        require(query.size == 3 && query.map { it[0] }.toSet() == setOf("action", "id", "ref"))
        val values = query.associate { it[0] to it[1] }
        require(values["action"] == "giveaway" && values["id"] == id && id.matches(idPattern) &&
            values["ref"].orEmpty().matches(Regex("[A-Za-z0-9_-]{1,64}")))
        value
    }.getOrNull()

    /**
     * Accepts at most 96 characters: https on one fixed host, with no port, user info, query or
     * fragment, and a path of '/' plus 5 to 32 letters, digits or underscores. A path of "/abc" is
     * too short and gives null.
     */
    fun channelUrl(value: String): String? = runCatching {
        val uri = URI(value)
        require(value.length <= 96 && uri.scheme == "https" && uri.host == "t.me" &&
            uri.port == -1 && uri.rawUserInfo == null && uri.rawFragment == null &&
            uri.rawQuery == null && uri.rawPath.matches(Regex("/[A-Za-z0-9_]{5,32}")))
        value
    }.getOrNull()

    /**
     * A missing key makes get return null, and the asJsonPrimitive call then throws. An object, an
     * array or a number fails the isString check. The maximum is counted in UTF-16 chars.
     */
    private fun JsonObject.text(name: String, maximum: Int): String {
        val value = get(name).asJsonPrimitive
        require(value.isString)
        return value.asString.also { require(it.length <= maximum) }
    }

    /**
     * The string form of the number must be plain digits, which rejects -1, 1.5 and 1e3. A digit
     * string too large for Int passes the regex, but toInt then throws NumberFormatException.
     */
    private fun JsonObject.integer(name: String, range: IntRange): Int {
        val value = get(name).asJsonPrimitive
        require(value.isNumber && value.asString.matches(Regex("[0-9]+")))
        return value.asString.toInt().also { require(it in range) }
    }

    /**
     * Only an absent key gives the fallback. An explicit JSON null is not a boolean primitive, so
     * it throws.
     */
    private fun JsonObject.boolean(name: String, fallback: Boolean): Boolean =
        get(name)?.let { value ->
            require(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean)
            value.asBoolean
        } ?: fallback

    fun parse(json: JsonObject): List<CosmosGiveaway> {
        val giveawayJson = json.getAsJsonArray("giveaways")
        // A reply with more than 30 giveaways is rejected outright.
        require(giveawayJson.size() <= 30)
        val parsed = giveawayJson.map { raw ->
            val item = raw.asJsonObject
            val id = item.text("id", 36)
            require(id.matches(idPattern))
            val status = item.text("status", 20).also { require(it in setOf("published", "drawn", "completed")) }
            // An absent flag means false. An explicit null or a non-boolean throws.
            val telegramRequired = item["telegram_required"]?.let { value ->
                require(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean)
                value.asBoolean
            } ?: false
            // A URL that fails channelUrl becomes null and the item is kept. text first caps the
            // value at 256 characters, and channelUrl then applies its own cap of 96.
            val channelUrl = item["telegram_channel_url"]?.takeUnless { it.isJsonNull }
                ?.let { channelUrl(item.text("telegram_channel_url", 256)) }
            // The state is null when Telegram is not required. Otherwise a missing, null or
            // unknown state falls back to "check_required".
            val telegramState = if (!telegramRequired) null else item["telegram_state"]
                ?.takeUnless { it.isJsonNull }?.let {
                    item.text("telegram_state", 40)
                        .takeIf {
                            it in setOf(
                                "link_required",
                                "check_required",
                                "verified",
                                "not_member",
                                "unavailable"
                            )
                        }
                } ?: "check_required"
            val prizeJson = item.getAsJsonArray("prizes")
            // Each giveaway needs 1 to 100 prize ranges. to_place can't be below its own
            // from_place.
            require(prizeJson.size() in 1..100)
            val prizes = prizeJson.map { prizeRaw ->
                val prizeItem = prizeRaw.asJsonObject
                val from = prizeItem.integer("from_place", 1..10_000)
                CosmosGiveawayPrize(
                    from,
                    prizeItem.integer("to_place", from..10_000),
                    prizeItem.integer("months", 1..120)
                )
            }.sortedBy { it.from }
            // After sorting, the ranges must not overlap, but gaps are allowed: 1–3 then 4–10
            // passes, while 1–3 then 3–5 fails because 3 < 3 is false.
            require(prizes.zipWithNext().all { (first, second) -> first.to < second.from })
            val participant = item["participant"]?.takeUnless { it.isJsonNull }?.asJsonObject?.let { value ->
                require(value["joined"].asJsonPrimitive.let { it.isBoolean && it.asBoolean })
                val tickets = value.integer("tickets", 1..10_000_000)
                val invitedCount = value.integer("invited_count", 0..9_999_999)
                // Each participant has one own ticket plus one per invite, so 2 invites means 3
                // tickets. This is why the two ranges differ by one.
                require(tickets == invitedCount + 1)
                val referral = value["referral_url"]?.takeUnless { it.isJsonNull }
                    ?.let { referralUrl(value.text("referral_url", 512), id) }
                val wonMonths = value["won_months"]?.takeUnless { it.isJsonNull }
                    ?.let { value.integer("won_months", 1..120) }
                val prizeStatus = value["prize_status"]?.takeUnless { it.isJsonNull }
                    ?.let { value.text("prize_status", 20) }
                require(prizeStatus == null || prizeStatus in setOf("pending", "awarded", "review"))
                val eligibility = value["eligibility"]?.takeUnless { it.isJsonNull }?.let {
                    value.text("eligibility", 20).takeIf {
                        it in setOf("pending", "eligible", "ineligible")
                    }
                } ?: if (telegramRequired) "pending" else "eligible"
                val eligibleTickets = value["eligible_tickets"]?.takeUnless { it.isJsonNull }
                    ?.let { value.integer("eligible_tickets", 0..tickets) }
                val summary = value["invitation_summary"]?.takeUnless { it.isJsonNull }?.asJsonObject?.let {
                    val total = it.integer("total", 0..9_999_999)
                    val credited = it.integer("credited", 0..total)
                    val pending = it.integer("pending", 0..total)
                    val ineligible = it.integer("ineligible", 0..total)
                    // The total must equal invited_count and be split exactly into the three
                    // parts, for example 5 = 2 + 2 + 1.
                    require(total == invitedCount && credited + pending + ineligible == total)
                    CosmosGiveawayInvitationSummary(total, credited, pending, ineligible)
                }
                val invitationJson = value["invitations"]?.takeUnless { it.isJsonNull }?.asJsonArray
                val invitations = if (invitationJson == null) {
                    emptyList()
                } else {
                    // At most 20 invitations come in one reply, so this list can be a partial
                    // page.
                    require(invitationJson.size() <= 20)
                    invitationJson.map { invitationRaw ->
                        val invitation = invitationRaw.asJsonObject
                        val status = invitation.text("status", 20)
                        require(status in setOf("credited", "pending", "ineligible"))
                        val ticketAdded = invitation.integer("ticket_added", 0..1)
                        // A credited invitation must add exactly one ticket, and every other
                        // status must add zero.
                        require(ticketAdded == if (status == "credited") 1 else 0)
                        val label = invitation.text("label", 100)
                        require(label.isNotBlank() && label.none(Char::isISOControl))
                        CosmosGiveawayInvitation(
                            label = label,
                            joinedAt = Instant.parse(invitation.text("joined_at", 40)),
                            status = status,
                            ticketAdded = ticketAdded
                        )
                    }
                }
                val invitationsHasMore = value["invitations_has_more"]?.takeUnless { it.isJsonNull }?.let {
                    require(it.isJsonPrimitive && it.asJsonPrimitive.isBoolean)
                    it.asBoolean
                } ?: false
                // The page can't list more invitations than were made. With a summary, has_more
                // must be true exactly when the page is short: 20 listed of 25 total needs true.
                // The per-status counts on the page can't exceed the summary's counts.
                require(invitations.size <= invitedCount)
                if (summary != null) {
                    require(invitationsHasMore == (invitations.size < summary.total))
                    require(invitations.count { it.status == "credited" } <= summary.credited)
                    require(invitations.count { it.status == "pending" } <= summary.pending)
                    require(invitations.count { it.status == "ineligible" } <= summary.ineligible)
                }
                val excluded = value.boolean("excluded", false)
                CosmosGiveawayParticipant(
                    tickets = tickets,
                    invited = invitedCount,
                    referralUrl = referral,
                    wonMonths = wonMonths,
                    prizeStatus = prizeStatus,
                    eligibility = eligibility,
                    eligibleTickets = eligibleTickets,
                    invitationSummary = summary,
                    invitations = invitations,
                    invitationsHasMore = invitationsHasMore,
                    excluded = excluded,
                    exclusionReason = value["exclusion_reason"]?.takeUnless { it.isJsonNull }
                        ?.let { value.text("exclusion_reason", 1_000) }
                )
            }
            CosmosGiveaway(
                id = id,
                title = item.text("title", 200),
                description = item.text("description", 12_000),
                status = status,
                endsAt = Instant.parse(item.text("ends_at", 40)),
                prizes = prizes,
                participant = participant,
                telegramRequired = telegramRequired,
                telegramChannelUrl = channelUrl,
                telegramState = telegramState,
                participantCount = item["participant_count"]?.takeUnless { it.isJsonNull }
                    ?.let { item.integer("participant_count", 0..10_000_000) },
                enabled = item.boolean("enabled", true),
                visible = item.boolean("visible", true)
            )
        }
        // Duplicate ids, hidden items included, reject the reply. Hidden items are fully validated
        // before the filter drops them.
        require(parsed.map(CosmosGiveaway::id).distinct().size == parsed.size)
        return parsed.filter(CosmosGiveaway::visible)
    }

    /**
     * Any other exception, and a null or unknown code, fall through to the generic network
     * message. The four session and account codes share one sign-in message.
     */
    fun error(error: Throwable): String =
        when ((error as? CosmosAuthException)?.errorCode) {
            "telegram_link_required" -> "Привяжите Telegram к своему аккаунту в личном кабинете, затем вернитесь и проверьте подписку на канал."
            "telegram_membership_required" -> "Подпишитесь на канал Cosmos в Telegram, затем нажмите «Проверить подписку»."
            "telegram_unavailable" -> "Telegram пока не ответил. Участие не подтверждено. Повторите проверку позже."
            "telegram_verification_pending" -> "Подтверждение Telegram ещё выполняется. Подождите немного и проверьте снова — новый билет не создастся."
            "telegram_identity_used" -> "Этот Telegram уже участвует через другой аккаунт Cosmos. Используйте тот аккаунт или обратитесь в поддержку."
            "invalid_referral" -> "Приглашение недействительно. Можно участвовать без него."
            "giveaway_closed" -> "Приём участников завершён. Обновите страницу, чтобы увидеть результаты."
            "giveaway_not_found" -> "Розыгрыш скрыт или недоступен. Обновите список."
            "participant_excluded" -> "Организатор приостановил ваше участие. Обновите список для подробностей."
            "giveaway_paused" -> "Организатор приостановил розыгрыш. Данные участия сохранены."
            "invalid_token", "subscription_invalid", "session_expired", "account_required" -> "Войдите в аккаунт Cosmos, чтобы участвовать. Оплачивать подписку не нужно."
            "rate_limited" -> "Слишком много запросов. Подождите немного и повторите."
            else -> "Не удалось получить подтверждение сервера. Проверьте интернет и обновите список. Повторное участие не создаст лишний билет."
        }
}
