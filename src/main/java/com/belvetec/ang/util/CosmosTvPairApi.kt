/*
 * Runs a device pairing exchange over HTTPS. A random secret starts, polls, cancels or
 * acknowledges a session, and a second caller approves the session's 8-digit code with a
 * CosmosPaymentAuth. Each action posts a JSON body to one endpoint, picked by the action query
 * parameter, through a shared lazily built OkHttp client. The reply is size-limited, unwrapped by
 * CosmosAccountApi.parseEnvelope and checked by parse into a CosmosTvPairSession. Callers see
 * failures only as CosmosAuthException carrying a Russian user-facing message.
 */
package com.belvetec.ang.util

import android.util.Base64
import com.google.gson.JsonObject
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object CosmosTvPairApi {
    /**
     * Redirects are not followed, so a 3xx reply goes to parseEnvelope as is; callTimeout caps the
     * whole call at 20 seconds, including reading the body.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    private val digits = Regex("^[0-9]{8}$")
    /**
     * Matches only the exact form qrValue builds; surrounding spaces or extra parameters make
     * qrCode return null.
     */
    private val qr = Regex("^cosmos://tv-link\\?code=([0-9]{8})$")

    /**
     * Returns null unless exactly 8 ASCII digits remain after trimming; for example " 01234567 "
     * gives "01234567".
     */
    fun code(raw: String) = raw.trim().takeIf { digits.matches(it) }
    fun qrCode(raw: String) = qr.matchEntire(raw)?.groupValues?.get(1)
    /**
     * Inverse of qrCode, so qrCode(qrValue(c)) returns c; any other input throws
     * IllegalArgumentException.
     */
    fun qrValue(code: String): String {
        require(digits.matches(code))
        return "cosmos://tv-link?code=$code"
    }

    /**
     * 32 bytes are 256 bits, which take 43 unpadded Base64 characters (256 / 6 rounded up), the
     * exact length secretBody requires.
     */
    fun secret(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
    }

    fun secretBody(secret: String): JsonObject =
        JsonObject().also {
            // An invalid secret throws IllegalArgumentException before any request is built.
            require(Regex("^[A-Za-z0-9_-]{43}$").matches(secret))
            it.addProperty("deviceSecret", secret)
        }

    suspend fun start(secret: String, name: String): CosmosTvPairSession =
        request(
            "start",
            secretBody(secret).apply { addProperty("deviceName", name.filter { !it.isISOControl() }.take(80)) }
        )

    suspend fun poll(secret: String) = request("poll", secretBody(secret))

    suspend fun cancel(secret: String) = request("cancel", secretBody(secret))

    suspend fun ack(secret: String) = request("ack", secretBody(secret))

    suspend fun approve(auth: CosmosPaymentAuth, code: String) =
        request("approve", approveBody(auth, code))

    fun approveBody(auth: CosmosPaymentAuth, code: String) =
        auth.body().apply {
            // The code is checked after auth.body() runs, and a bad code throws
            // IllegalArgumentException rather than CosmosAuthException.
            require(digits.matches(code))
            addProperty("code", code)
            addProperty("confirm", true)
        }

    private suspend fun request(action: String, body: JsonObject): CosmosTvPairSession =
        suspendCancellableCoroutine { continuation ->
            val request = Request.Builder()
                .url("https://tv-pairing.example/?action=android_tv_$action")
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .post(
                    body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                )
                .build()
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the HTTP call; the isActive checks below stop a
            // late callback from resuming a finished continuation.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) {
                        // Every transport failure gets the same message and the errorCode
                        // network_error; the IOException is not attached.
                        continuation.resumeWithException(CosmosAuthException(
                            "Не удалось связаться с сайтом. Проверьте интернет и повторите попытку.",
                            "network_error",
                        ))
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = runCatching {
                        response.use {
                            val source = it.body.source()
                            // Reject bodies larger than 64 KiB
                            source.request(65_537L)
                            if (source.buffer.size > 65_536L) {
                                throw CosmosAuthException("Сервис временно недоступен.")
                            }
                            parse(CosmosAccountApi.parseEnvelope(it.code, source.readUtf8()))
                        }
                    }
                    if (continuation.isActive) {
                        result
                            .onSuccess(continuation::resume)
                            .onFailure {
                                continuation.resumeWithException(
                                    if (it is CosmosAuthException) {
                                        // Known server error codes get a specific text from
                                        // message, and unknown ones keep the original userMessage
                                        // as the fallback; any other throwable becomes a generic
                                        // network_error.
                                        CosmosAuthException(message(it.errorCode, it.userMessage), it.errorCode)
                                    } else {
                                        CosmosAuthException("Не удалось проверить подключение телевизора. Проверьте интернет и повторите попытку.", "network_error")
                                    }
                                )
                            }
                    }
                }
            })
        }

    /**
     * A missing key or a non-string value throws, and parse turns that into CosmosAuthException.
     */
    private fun parseText(obj: JsonObject, key: String): String =
        obj[key].takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            ?: throw IllegalArgumentException()

    @Throws(CosmosAuthException::class)
    fun parse(json: JsonObject): CosmosTvPairSession = try {
        val status = parseText(json, "status")
        // Both spellings of the cancelled status are accepted.
        require(status in setOf("pending", "approved", "completed", "canceled", "cancelled", "expired"))
        val code =
            if (json.has("code")) {
                val value = parseText(json, "code")
                require(digits.matches(value))
                value
            } else {
                ""
            }
        val expiresAt =
            if (json.has("expiresAt")) {
                val element = json["expiresAt"]
                require(
                    element.isJsonPrimitive &&
                        element.asJsonPrimitive.isNumber &&
                        Regex("^[0-9]{1,12}$").matches(element.asString)
                )
                element.asLong
            } else {
                0L
            }
        // A pending session needs both a code and a positive expiry;
        // {"status":"pending","code":"12345678"} without expiresAt fails.
        if (status == "pending") require(code.isNotEmpty() && expiresAt > 0L)
        val url =
            if (json.has("subscriptionUrl")) {
                // A link that validate rejects gives null, and the !! throw is caught below.
                CosmosSubscriptionLink.validate(parseText(json, "subscriptionUrl"))!!
            } else {
                null
            }
        // A subscription link is allowed only when the status is approved.
        if (url != null) require(status == "approved")
        // Any reply that carries accountToken is rejected, whatever its other fields.
        if (json.has("accountToken")) throw IllegalArgumentException()
        CosmosTvPairSession(status, code, expiresAt, url)
    } catch (e: Exception) {
        throw CosmosAuthException("Не удалось проверить подключение телевизора. Повторите попытку.")
    }

    /**
     * A null or unrecognised code returns fallback; "not_found" and "expired" share one message.
     */
    fun message(
        code: String?,
        fallback: String = "Не удалось подключить телевизор. Повторите попытку.",
    ): String = when (code) {
        "subscription_unavailable" -> "Подписка недоступна. Проверьте её на телефоне."
        "no_subscription" -> "Сначала подключите действующую подписку на телефоне."
        "subscription_expired" -> "Срок подписки истёк. Продлите подписку перед подключением телевизора."
        "already_claimed" -> "Этот код уже подтверждён. Получите новый код на телевизоре."
        "not_found", "expired" -> "Код не найден или срок действия истёк. Получите новый код на телевизоре."
        "device_limit_exceeded" -> "Достигнут лимит устройств. Освободите место или увеличьте лимит в разделе «Ваши устройства»."
        "invalid_code", "invalid_request" -> "Проверьте 8 цифр кода с экрана телевизора."
        else -> fallback
    }
}
