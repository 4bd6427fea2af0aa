/*
 * Logs in by posting email and password as JSON, then turns the HTTP status and body into a
 * validated subscription URL or a CosmosAuthException carrying a user-facing message. login builds
 * a one-off client, caps the response at 64 KiB and hands the status code and text to
 * parseResponse. parseResponse maps 401, 409, 429 and every other non-200 status to distinct
 * messages. Any other exception becomes a generic connection error, and the client's resources are
 * released after every attempt.
 */
package com.belvetec.ang.util

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object CosmosAuthApi {
    fun login(email: String, password: String): String {
        // A fresh client is built per call and redirects are refused, so a 3xx reply reaches
        // parseResponse as a non-200 status instead of being followed.
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
        val payload = JsonObject().apply {
            // Only the email is trimmed; the password is sent exactly as typed.
            addProperty("email", email.trim())
            addProperty("password", password)
        }
        val request = Request.Builder()
            .url("https://auth-service.example/?action=android_login")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        try {
            client.newCall(request).execute().use {
                val source = it.body.source()
                // Read at most one byte past the limit to detect oversized responses
                source.request(65537)
                // A body longer than 65536 bytes leaves at least 65537 bytes buffered and is
                // rejected here without being parsed.
                if (source.buffer.size > 65536) throw CosmosAuthException("Сервис входа временно недоступен. Попробуйте позже.")
                return parseResponse(it.code, source.readUtf8())
            }
        } catch (exception: CosmosAuthException) {
            // Rethrown unchanged so its specific message is not replaced by the generic connection
            // message below.
            throw exception
        } catch (_: Exception) {
            throw CosmosAuthException("Не удалось связаться с сайтом. Проверьте интернет и повторите вход.")
        } finally {
            // The client is never reused, so its idle connections and dispatcher threads are
            // released here on success and failure alike.
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }
    }

    @Throws(CosmosAuthException::class)
    fun parseResponse(status: Int, body: String): String {
        // Statuses are checked before the body is touched, so the body of an error reply is never
        // read.
        if (status == 401) throw CosmosAuthException("Неверная почта или пароль.")
        if (status == 409) throw CosmosAuthException("У аккаунта пока нет ссылки подписки. Откройте личный кабинет на сайте.")
        if (status == 429) throw CosmosAuthException("Слишком много попыток. Подождите несколько минут и повторите вход.")
        if (status != 200) throw CosmosAuthException("Сервис входа временно недоступен. Можно войти по ссылке подписки.")
        // Malformed JSON, a missing subscriptionUrl, or an exception from validate all become null
        // here, then the single generic exception below.
        return runCatching {
            val json = JsonParser.parseString(body).asJsonObject
            // Only a boolean true counts; an absent or false ok field yields null.
            if (json.get("ok")?.asBoolean == true) {
                CosmosSubscriptionLink.validate(json.get("subscriptionUrl").asString)
            } else null
        }.getOrNull() ?: throw CosmosAuthException("Не удалось получить подписку. Попробуйте вход по ссылке.")
    }
}
