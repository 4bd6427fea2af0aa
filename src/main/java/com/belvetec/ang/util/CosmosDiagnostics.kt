/*
 * Runs device-side health checks and turns each outcome into a CosmosDiagnosticResult with a
 * state, a Russian user message and sometimes a reason code. Network probes go through fetch,
 * which builds an OkHttp call on a short-lived client from client() and bridges its callback into
 * a suspend function. fetch returns null on any failure, and every caller maps that null to a
 * warning. Each client is released after its single call, so client() must be called again for
 * every request. The pure *Result functions hold the decision rules and take plain values, so they
 * can be called without a network.
 */
package com.belvetec.ang.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import com.google.gson.JsonParser
import com.belvetec.ang.AngApplication
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object CosmosDiagnostics {
    /**
     * Cap on the subscription size: 2 * 1024 * 1024 = 2,097,152. recognized compares it against
     * the string length, while fetch compares it against the response bytes.
     */
    private const val LIMIT = 2 * 1024 * 1024

    suspend fun internet(context: Context): CosmosDiagnosticResult {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Keeps only non-VPN networks that have internet capability. The stable descending sort on
        // a Boolean puts validated networks first. If listing the networks throws, the empty list
        // leads to the no_internet result.
        val network = runCatching { manager.allNetworks.toList() }
            .getOrDefault(emptyList())
            .filter {
                val capabilities = manager.getNetworkCapabilities(it)
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            }
            .sortedByDescending { manager.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true }
            .firstOrNull()
            ?: return CosmosDiagnosticResult(
                "warning",
                "Wi-Fi или мобильная сеть не найдены. Проверьте подключение устройства.",
                "no_internet"
            )
        // Both the socket factory and DNS are bound to the chosen network, so the probe leaves
        // through that network and not through the default route, which may be the tunnel.
        val client = client().socketFactory(network.socketFactory).dns { host ->
            // Resolve names through the selected device network rather than the tunnel.
            network.getAllByName(host).toList()
        }.build()
        // The body is not read here, so no device headers are added and the body comes back empty.
        // Only the status code matters.
        val reply = fetch(client, "https://www.gstatic.com/generate_204", null, readBody = false)
        // Null capabilities after the call means the network went away while the request was
        // running, so the result cannot be trusted either way.
        if (manager.getNetworkCapabilities(network) == null) return CosmosDiagnosticResult(
            state = "warning",
            message = "Сеть изменилась во время проверки. Повторите диагностику."
        )
        // A null reply gives a null code, which is not in the list. A failure, a timeout or an
        // unfollowed 3xx all end in the warning branch.
        return if (reply?.code in listOf(200, 204)) CosmosDiagnosticResult(
            state = "success",
            message = "Контрольный HTTPS-адрес доступен через сеть устройства, без Cosmos-туннеля."
        ) else CosmosDiagnosticResult(
            state = "warning",
            message = "Контрольный адрес не ответил через сеть устройства. Это не доказывает отсутствие интернета: адрес может быть недоступен. Проверьте Wi-Fi или мобильную сеть."
        )
    }

    suspend fun subscription(url: String?, userAgent: String?): CosmosDiagnosticResult {
        if (url.isNullOrBlank()) return CosmosDiagnosticResult(
            "skipped",
            "Подписка не добавлена. Войдите в аккаунт или добавьте личную ссылку."
        )
        val validated = CosmosSubscriptionLink.validate(url) ?: return CosmosDiagnosticResult(
            "warning",
            "Личная ссылка не распознана. Добавьте актуальную ссылку из кабинета Cosmos."
        )
        // Reading the application may throw if it is not yet available. Then both the refresh and
        // the rewrite are skipped and the validated URL is used as it is.
        val application = runCatching { AngApplication.application }.getOrNull()
        application?.let { CosmosRemoteConfig.refresh(it) }
        val effectiveUrl = application?.let { CosmosRemoteConfig.rewriteSubscriptionUrl(it, validated) } ?: validated
        val reply = fetch(client().build(), effectiveUrl, userAgent, readBody = true) ?: return CosmosDiagnosticResult(
            "warning",
            "Не удалось получить подписку. Проверьте сеть и повторите позже. Сохранённые серверы не изменены."
        )
        // Parsing the body can mean JSON parsing or Base64 decoding of up to 2 MiB, so it runs on
        // the Default dispatcher.
        return withContext(Dispatchers.Default) {
            subscriptionResult(
                code = reply.code,
                body = reply.body,
                expiry = reply.expiry,
                deviceRejection = reply.deviceRejection
            )
        }
    }

    /**
     * Checks run in a fixed order, and the first match wins: hwid rejection, device limit, expiry,
     * HTTP status, body format. An error in the body or a past expiry is therefore reported even
     * with a 200 status.
     */
    fun subscriptionResult(
        code: Int,
        body: String,
        expiry: Long?,
        nowSeconds: Long = System.currentTimeMillis() / 1_000,
        deviceRejection: String? = null
    ): CosmosDiagnosticResult {
        if (deviceRejection == "hwid_not_supported") {
            return CosmosDiagnosticResult(
                "warning",
                "Сервер не распознал устройство. Обновите приложение и повторите проверку.",
                "hwid_not_supported"
            )
        }
        val apiError = runCatching {
            // Only the first 4096 characters are parsed. The error field may be a plain string or
            // an object carrying a code. A body that is not JSON gives null here.
            JsonParser.parseString(body.take(4096)).asJsonObject["error"]
                ?.let { error ->
                    if (error.isJsonPrimitive) error.asString
                    else error.asJsonObject["code"]?.asString
                }
        }.getOrNull()
        if (deviceRejection == "device_limit" ||
            apiError in setOf("device_limit_exceeded", "hwid_limit_exceeded", "device_limit_reached")) {
            return CosmosDiagnosticResult(
                "warning",
                "Сервис отклонил подключение из-за лимита устройств. Откройте «Ваши устройства»: увеличьте лимит или сбросьте все устройства со сменой ссылки.",
                "device_limit"
            )
        }
        // Expiry is in seconds, and 0 or a negative value is ignored. For example, expiry 1000
        // with nowSeconds 2000 is reported as expired, while expiry 0 is not.
        if (apiError == "subscription_expired" || (expiry != null && expiry > 0L && expiry <= nowSeconds)) {
            return CosmosDiagnosticResult(
                "warning",
                "Сервер сообщает, что срок подписки закончился. Продлите её в приложении или кабинете.",
                "subscription_expired"
            )
        }
        return when {
            code in listOf(401, 403, 404, 410) -> CosmosDiagnosticResult(
                "warning",
                "Сервер не предоставил подписку. Проверьте срок доступа и личную ссылку в кабинете."
            )
            // Redirects are not followed, so a 3xx status also lands here.
            code !in 200..299 -> CosmosDiagnosticResult(
                "warning",
                "Сервис подписки временно не ответил ожидаемым образом. Повторите позже."
            )
            !recognized(body) -> CosmosDiagnosticResult(
                "warning",
                "Ответ получен, но список серверов не распознан. Сохранённая подписка не изменена; повторите позже."
            )
            else -> {
                val expiryLine = if (expiry == null) "Срок в ответе не указан."
                else CosmosSubscriptionExpiry.describe(expiry, nowSeconds * 1_000)
                CosmosDiagnosticResult(
                    "success",
                    "Подписка получена, формат списка распознан. $expiryLine Проверка не заменяет проверку каждого сервера."
                )
            }
        }
    }

    suspend fun devices(auth: CosmosPaymentAuth?): CosmosDiagnosticResult {
        if (auth == null) return CosmosDiagnosticResult(
            "skipped",
            "Добавьте подписку или войдите в аккаунт, чтобы проверить лимит."
        )
        return withContext(Dispatchers.IO) {
            try {
                // Any exception from the load becomes a neutral warning, so a failed request is
                // never reported as an exceeded limit.
                devicesResult(CosmosDevicesApi.load(auth))
            } catch (e: Exception) {
                CosmosDiagnosticResult(
                    "warning",
                    "Не удалось проверить лимит устройств. Это не означает, что лимит превышен. Повторите позже или откройте кабинет."
                )
            }
        }
    }

    /**
     * Unlimited takes priority even if the counts are missing. For example, used 3 with limit 5
     * gives success with 2 free slots, 5 of 5 gives a warning without a reason code, and 6 of 5
     * gives device_limit.
     */
    fun devicesResult(devices: CosmosDevices): CosmosDiagnosticResult {
        val used = devices.devicesUsed
        val limit = devices.deviceLimit
        return when {
            devices.unlimited -> CosmosDiagnosticResult("success", devices.summary)
            used == null || limit == null -> CosmosDiagnosticResult(
                "warning",
                "Сервис не сообщил полный лимит устройств. Проверьте его в кабинете."
            )
            used > limit -> CosmosDiagnosticResult(
                "warning",
                "Зарегистрировано $used устройств при лимите $limit. Увеличьте лимит или сбросьте все устройства со сменой ссылки в разделе «Ваши устройства».",
                "device_limit"
            )
            used == limit -> CosmosDiagnosticResult(
                "warning",
                "Все $limit мест заняты. Уже зарегистрированные устройства могут работать; для нового устройства освободите место или увеличьте лимит."
            )
            else -> CosmosDiagnosticResult(
                "success",
                "Зарегистрировано $used из $limit устройств. Свободно мест: ${limit - used}."
            )
        }
    }

    fun connectionResult(raw: String): CosmosDiagnosticResult {
        // matches needs the whole string to fit the pattern. Any extra text, or a raw value
        // without a number, falls into server_unavailable.
        return if (Regex("""Пинг: [0-9]+ мс""").matches(raw)) {
            CosmosDiagnosticResult("success", raw)
        } else {
            CosmosDiagnosticResult(
                "warning",
                "Сервер не ответил на контрольную проверку через туннель. Он или контрольный адрес могут быть недоступны. Попробуйте другой сервер; проверьте интернет и срок подписки.",
                "server_unavailable"
            )
        }
    }

    /**
     * Tries the trimmed text as it is first, then as Base64. A decode error is caught and counts
     * as unrecognized.
     */
    internal fun recognized(raw: String): Boolean {
        if (raw.length > LIMIT) return false
        val trimmed = raw.trim()
        if (recognizedPlain(trimmed)) return true
        return runCatching {
            val decoded = String(Base64.decode(trimmed, Base64.DEFAULT), Charsets.UTF_8).trim()
            recognizedPlain(decoded)
        }.getOrDefault(false)
    }

    private fun recognizedPlain(value: String): Boolean = runCatching {
        when {
            value.startsWith("[") -> CosmosJsonSubscription.parseArray(value).isNotEmpty()
            value.startsWith("{") -> CosmosJsonSubscription.normalizeConfig(value).isNotBlank()
            else -> {
                val uri = Regex("""(?i)(vless|vmess|trojan|ss|socks|hysteria2|hy2)://\S+""")
                value.lineSequence().filter(String::isNotBlank).toList().let { lines ->
                    lines.isNotEmpty() && lines.all { uri.matches(it.trim()) }
                }
            }
        }
    }.getOrDefault(false)

    /**
     * No proxy, no redirects and no retries: each probe is one direct attempt, bounded by a
     * 10-second total call timeout.
     */
    private fun client(): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)

    /**
     * The result of fetch. expiry comes from the Subscription-Userinfo header, and deviceRejection
     * is set only for body-reading requests.
     */
    private data class Reply(
        val code: Int,
        val body: String,
        val expiry: Long?,
        val deviceRejection: String? = null
    )

    private suspend fun fetch(
        client: OkHttpClient,
        url: String,
        userAgent: String?,
        readBody: Boolean
    ): Reply? = suspendCancellableCoroutine { continuation ->
        val safeUserAgent = userAgent?.takeIf { it.length < 256 && '\r' !in it && '\n' !in it } ?: "v2rayNG/0.16.8"
        val requestBuilder = Request.Builder()
            .url(url)
            .header("User-Agent", safeUserAgent)
            .header("Cache-Control", "no-store")
        // Device identity is applied only to subscription requests, and only when the application
        // can be read.
        if (readBody) {
            // Apply the device identity to the subscription request.
            runCatching { AngApplication.application }.getOrNull()
                ?.let { application -> CosmosDeviceIdentity.apply(application, url, requestBuilder, userAgent) }
        }
        val request = requestBuilder
            .build()
        val call = client.newCall(request)
        // Cancellation aborts the HTTP call and frees the client's pool and executor.
        continuation.invokeOnCancellation {
            call.cancel()
            releaseClient(client)
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                releaseClient(client)
                // The isActive check avoids resuming a continuation that has already been
                // cancelled.
                if (continuation.isActive) continuation.resume(null)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = runCatching {
                    response.use {
                        // When the headers carry a rejection code, the body is skipped and left
                        // empty.
                        val deviceRejection = if (readBody) {
                            CosmosDeviceIdentity.rejectionCode(it.headers)
                        } else null
                        val body = if (readBody && deviceRejection == null) {
                            val source = it.body.source()
                            // request(LIMIT + 1) returns true only when the body holds more than
                            // LIMIT bytes. The thrown exception is caught below, so fetch returns
                            // null.
                            if (source.request(LIMIT + 1L)) throw IOException("Oversized response")
                            source.readUtf8()
                        } else ""
                        Reply(
                            code = it.code,
                            body = body,
                            expiry = CosmosSubscriptionExpiry.parse(it.header("Subscription-Userinfo")),
                            deviceRejection = deviceRejection
                        )
                    }
                }.getOrNull()
                // The client is released after the response is closed by use, whatever the
                // outcome.
                releaseClient(client)
                if (continuation.isActive) continuation.resume(result)
            }
        })
    }

    /**
     * Empties the connection pool and stops the dispatcher's executor. After this the client must
     * not receive new calls.
     */
    private fun releaseClient(client: OkHttpClient) {
        client.connectionPool.evictAll()
        client.dispatcher.executorService.shutdown()
    }
}
