/*
 * Checks a fixed list of update endpoints for a newer release of the application, validates each
 * JSON answer strictly, and keeps the last good answer in private shared preferences. fetch()
 * tries the endpoints in order through fetchWith and fetchEndpoint, and every response body goes
 * through parse, which returns null if any rule fails. A caller takes an id from beginRequest and
 * passes the result to store with that id, so only the newest request gets written. cache reads
 * the stored answer back by parsing it again, and due uses the stored attempt time to decide
 * whether another check is needed.
 */
package com.belvetec.ang.util

import android.content.Context
import android.os.Build
import java.io.IOException
import java.net.Proxy
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Fixed-host, fail-closed updater control plane for Cosmos application updates. */
object CosmosAppUpdate {
    const val APPLICATION = "site.procosmos.android"
    const val ENDPOINT = "https://updates.primary.example/android/update.json"
    const val FALLBACK = "https://mirror.example/android/update.json"
    const val LEGACY = "https://primary.example/android/update.json"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, the minimum gap between checks that due enforces.
     */
    const val INTERVAL = 6L * 60L * 60L * 1_000L
    /**
     * 32,768 bytes, the cap on both the JSON text in parse and the HTTP body in fetchEndpoint.
     */
    const val LIMIT = 32 * 1024

    data class Cache(
        val release: CosmosUpdateRelease?,
        val checkedAt: Long,
        val attemptedAt: Long,
        val failed: Boolean,
    )

    private const val PREFS = "cosmos_app_updates"

    // fetch() can start again each time the page opens, and two requests at once could write an
    // older answer over a newer one. store() keeps only the result of the latest request.
    private val requestSequence = AtomicLong()
    internal fun beginRequest(): Long = requestSequence.incrementAndGet()

    /**
     * Every failed require, missing key or wrong JSON type throws inside runCatching, so any
     * malformed answer gives null instead of an exception.
     */
    fun parse(raw: String): CosmosUpdateRelease? {
        return runCatching {
            require(raw.toByteArray(Charsets.UTF_8).size <= LIMIT)
            val tokenizer = JSONTokener(raw)
            val root = tokenizer.nextValue()
            // nextClean returns character 0 only at the end of input, so any text after the
            // object, such as a second object, is rejected.
            require(root is JSONObject && tokenizer.nextClean().code == 0)
            require(root.stringField("applicationId") == APPLICATION)
            val version = root.numberField("versionCode")
            // The upper bound is Int.MAX_VALUE.
            require(version in 1..0x7fffffff)
            val name = root.stringField("versionName")
            require(Regex("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}").matches(name))
            val minSdk = root.numberField("minSdk"); require(minSdk in 24..100)
            val url = root.stringField("apkUrl"); require(validApkUrl(url))
            val sha = root.stringField("sha256"); require(Regex("[a-fA-F0-9]{64}").matches(sha))
            // getJSONArray throws when notes is absent or not an array, so that case also ends in
            // null.
            val array = root.getJSONArray("notes"); require(array.length() in 1..20)
            val notes = List(array.length()) { index ->
                val value = array.get(index); require(value is String)
                // The field comes from outside: at most 600 characters, and no HTML, control or
                // bidi characters.
                require(value.length in 1..600 && value.isNotBlank())
                value.forEach { char ->
                    require(
                        char != '<' && char != '>' && !char.isISOControl() &&
                            char !in '\u202A'..'\u202E' && char !in '\u2066'..'\u2069'
                    )
                }
                // The length and character checks run on the untrimmed value, so leading and
                // trailing spaces count toward the 600.
                value.trim()
            }
            CosmosUpdateRelease(
                version,
                name,
                minSdk.toInt(),
                url,
                sha.lowercase(Locale.ROOT),
                notes
            )
        }.getOrNull()
    }

    private fun JSONObject.stringField(name: String): String {
        val value = get(name)
        require(value is String)
        return value
    }

    private fun JSONObject.numberField(name: String): Long {
        val value = get(name)
        // Only Int or Long pass, so 7.0 or "7" are rejected rather than coerced; JSONObject.get
        // throws on a missing key.
        require(value is Int || value is Long)
        return (value as Number).toLong()
    }

    fun validApkUrl(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "https" && uri.host in setOf("download.primary.example", "primary.example", "mirror.example") &&
            uri.port == -1 && uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
            Regex("/android/[A-Za-z0-9][A-Za-z0-9._-]{0,120}\\.apk").matches(uri.rawPath)
    }.getOrDefault(false)

    fun installed(context: Context): Pair<Long, String> {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28, so older devices fall back to the deprecated
        // int field.
        val version = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        return version to (info.versionName ?: "—")
    }

    fun cache(context: Context): Cache = with(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)) {
        Cache(
            getString("release", null)?.let(::parse),
            getLong("checked_at", 0L),
            getLong("attempted_at", 0L),
            getBoolean("failed", false),
        )
    }

    fun store(context: Context, release: CosmosUpdateRelease?, now: Long, request: Long? = null) {
        // Results of requests that a newer one has superseded are ignored.
        if (request != null && request != requestSequence.get()) return
        // attempted_at and failed are written on every accepted call. On failure the earlier
        // release and checked_at are kept, so a failed check does not erase the last good answer.
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("attempted_at", now)
            .putBoolean("failed", release == null)
        if (release != null) {
            editor.putString("release", encode(release)).putLong("checked_at", now)
        }
        editor.apply()
    }

    /**
     * Writes the same keys that parse reads, so cache can decode the result.
     */
    private fun encode(release: CosmosUpdateRelease): String = JSONObject().apply {
        put("applicationId", APPLICATION)
        put("versionCode", release.versionCode)
        put("versionName", release.versionName)
        put("minSdk", release.minSdk)
        put("apkUrl", release.apkUrl)
        put("sha256", release.sha256)
        put("notes", JSONArray(release.notes))
    }.toString()

    suspend fun fetch(): CosmosUpdateRelease? = fetchWith(::fetchEndpoint)

    internal suspend fun fetchWith(fetcher: suspend (String) -> CosmosUpdateRelease?): CosmosUpdateRelease? {
        // Endpoints are tried in this order; the first non-null release wins and later ones are
        // not contacted.
        for (url in listOf(ENDPOINT, LEGACY, FALLBACK)) {
            val release = try {
                fetcher(url)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (release != null) return release
        }
        return null
    }

    /**
     * A new client is built for each call, with no proxy, no redirects, no retry and a 12-second
     * total call limit.
     */
    private suspend fun fetchEndpoint(url: String): CosmosUpdateRelease? = suspendCancellableCoroutine { continuation ->
        val client = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
        val call = client.newCall(Request.Builder().url(url)
            .header("Accept", "application/json").header("Cache-Control", "no-cache").build())
        // If the coroutine is cancelled, the HTTP call is cancelled and the client released; the
        // isActive checks in the callbacks prevent a second resume.
        continuation.invokeOnCancellation {
            call.cancel()
            releaseClient(client)
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                releaseClient(client)
                if (continuation.isActive) continuation.resume(null)
            }

            override fun onResponse(call: Call, response: Response) {
                val release = runCatching {
                    response.use {
                        // contentLength is -1 when the server sends no length, so that case passes
                        // here and is bounded by the buffer check below.
                        if (it.code != 200 || it.body.contentLength() > LIMIT) return@use null
                        val source = it.body.source()
                        // request(LIMIT + 1) returns true only when at least 32,769 bytes are
                        // available, so a 40,000-byte body gives null and only bodies within LIMIT
                        // are read.
                        if (source.request(LIMIT.toLong() + 1L)) null else parse(source.readUtf8())
                    }
                }.getOrNull()
                releaseClient(client)
                if (continuation.isActive) continuation.resume(release)
            }
        })
    }

    /**
     * Evicts the per-call client's pooled connections and shuts down its dispatcher threads, so no
     * fetch leaves them behind.
     */
    private fun releaseClient(client: OkHttpClient) {
        client.connectionPool.evictAll()
        client.dispatcher.executorService.shutdown()
    }

    /**
     * Due when there has been no attempt yet, when the clock reads earlier than the last attempt,
     * or after six hours. For example, an attempt at 1,000 and now at 21,601,000 gives exactly
     * INTERVAL, so the result is true.
     */
    fun due(attemptedAt: Long, now: Long): Boolean =
        attemptedAt <= 0L || now < attemptedAt || now - attemptedAt >= INTERVAL
}
