/*
 * Loads the account's device list and confirms a device reset through CosmosAccountApi, then
 * checks each JSON reply strictly before turning it into typed results. Both requests start from
 * the auth body and add their own fields. The parse helpers reject wrong JSON types, long strings
 * and out-of-range numbers, and any failure becomes a CosmosAuthException carrying a user-facing
 * message. message turns those exceptions' error codes into the text shown to the user.
 */
package com.belvetec.ang.util

import com.google.gson.JsonObject
import com.belvetec.ang.AngApplication

object CosmosDeviceManagementApi {
    fun list(auth: CosmosPaymentAuth): CosmosDeviceList = parseList(
        CosmosAccountApi.request(
            "android_devices_list",
            auth.body().apply {
                addProperty("currentHwid", CosmosDeviceIdentity.id(AngApplication.application))
            },
        ),
    )

    fun reset(auth: CosmosPaymentAuth, operationId: String): String = parseReset(
        CosmosAccountApi.request(
            "android_devices_reset",
            auth.body().apply {
                // Sending the same operationId again lets "Continue reset" check the existing
                // operation instead of starting a new link change.
                addProperty("operationId", operationId)
                addProperty("confirm", true)
            },
        ),
    )

    /**
     * Any exception here, including a missing devices array, is rethrown as one generic
     * CosmosAuthException, so parse details never reach callers.
     */
    fun parseList(json: JsonObject): CosmosDeviceList = try {
        val devices = json.getAsJsonArray("devices")
        // A list with more than 200 rows is rejected as a whole, not trimmed.
        require(devices.size() <= 200)
        val rows = devices.map {
            val row = it.asJsonObject
            CosmosDeviceRow(
                text(row, "name").ifBlank { "Устройство" },
                text(row, "platform"),
                text(row, "osVersion"),
                text(row, "appVersion"),
                text(row, "createdAt"),
                text(row, "lastSeenAt"),
                flag(row, "isCurrent")
            )
        }
        val used = json.get("devicesUsed")?.takeIf { !it.isJsonNull }?.let {
            // Only plain non-negative integer literals pass: 5 is accepted, while 5.0 and -1 fail
            // the regex and 1000001 fails the range check; an absent or JSON-null field gives
            // null.
            require(it.isJsonPrimitive && it.asJsonPrimitive.isNumber && it.asString.matches(Regex("^[0-9]+$")))
            it.asString.toInt().also { value -> require(value in 0..1_000_000) }
        }
        val limit = json.get("deviceLimit")?.takeIf { !it.isJsonNull }?.let {
            require(it.isJsonPrimitive && it.asJsonPrimitive.isNumber && it.asString.matches(Regex("^[0-9]+$")))
            it.asString.toInt().also { value -> require(value in 0..1_000_000) }
        }
        // unlimited and canReset must be present booleans, truncated is false only when absent,
        // and an empty resetReason becomes null.
        CosmosDeviceList(rows, used, limit, flag(json, "unlimited"), flag(json, "canReset"), text(json, "resetReason").ifEmpty { null }, json.get("truncated")?.let { require(it.isJsonPrimitive && it.asJsonPrimitive.isBoolean); it.asBoolean } ?: false, CosmosSubscriptionAccess.parse(json))
    } catch (e: Exception) {
        throw CosmosAuthException("Не удалось прочитать список устройств. Повторите загрузку.")
    }

    fun parseReset(json: JsonObject): String = try {
        // A status other than completed, or a missing or invalid subscriptionUrl, is reported as
        // reset_incomplete.
        require(json.get("status").asString == "completed")
        CosmosSubscriptionLink.validate(json.get("subscriptionUrl").asString)!!
    } catch (e: Exception) {
        throw CosmosAuthException(
            "Сброс ещё не подтверждён. Нажмите «Продолжить сброс».",
            "reset_incomplete"
        )
    }

    /**
     * Unlike text, a missing key throws here instead of giving a default.
     */
    private fun flag(json: JsonObject, key: String): Boolean =
        json.get(key).let {
            require(it.isJsonPrimitive && it.asJsonPrimitive.isBoolean)
            it.asBoolean
        }

    private fun text(json: JsonObject, key: String): String {
        // Control characters are removed after the 256-character check, so the returned string can
        // be shorter than the raw value.
        val value = json.get(key)?.takeIf { !it.isJsonNull } ?: return ""
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString && value.asString.length <= 256)
        return value.asString.filter { !it.isISOControl() }
    }

    /**
     * Codes not listed fall back to the exception's own userMessage; other exceptions get the
     * generic network message.
     */
    fun message(error: Exception): String =
        when ((error as? CosmosAuthException)?.errorCode) {
            "session_expired", "invalid_token", "subscription_invalid" ->
                "Доступ изменился. Войдите заново по почте или новой ссылке из письма/Telegram. Телевизор можно подключить новым кодом."
            "binding_required" ->
                "Привяжите почту или Telegram в личном кабинете, чтобы сохранить доступ после смены ссылки."
            "reset_incomplete" ->
                "Сброс ещё не завершён. Нажмите «Продолжить сброс»: приложение проверит ту же операцию, без повторной смены ссылки."
            "reset_in_progress" ->
                "Сброс ещё не завершён. Нажмите «Продолжить сброс»: приложение проверит ту же операцию, без повторной смены ссылки."
            "reset_uncertain" ->
                "Сервер пока не подтвердил смену ссылки. Нажмите «Продолжить сброс» для проверки. Если сообщение повторяется, обратитесь в поддержку: новая смена ссылки автоматически не запускается."
            "reset_superseded" ->
                "Ссылка уже была изменена ещё раз. Войдите заново по почте или актуальной ссылке. На телевизоре получите новый код и подтвердите его с телефона."
            else -> (error as? CosmosAuthException)?.userMessage ?: "Не удалось загрузить устройства. Проверьте интернет и повторите."
        }
}
