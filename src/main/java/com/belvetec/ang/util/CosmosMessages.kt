/*
 * Downloads, validates and caches a JSON message list, and tracks which revision of each message
 * the user has seen. refresh stores the raw body only after parse accepts it. read re-parses the
 * cached text, so messages whose time window has passed drop out without a new download.
 */
package com.belvetec.ang.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object CosmosMessages {
    /**
     * Size cap in bytes: 20 * 8 * 1024 = 163840.
     */
    private const val CACHE_LIMIT = 20L * 8L * 1024L

    private fun prefs(c: Context) = c.getSharedPreferences("cosmos_messages", Context.MODE_PRIVATE)

    /**
     * Any failed require or JSON lookup throws, so one bad item rejects the whole list rather than
     * being skipped.
     */
    fun parse(raw: String, now: Long = System.currentTimeMillis() / 1000): List<CosmosMessage> {
        require(raw.toByteArray().size <= CACHE_LIMIT)
        val root = JSONObject(raw)
        require(root.getInt("schema") == 1)
        val values = root.getJSONArray("messages")
        require(values.length() <= 20)
        // Validation runs on every item before the filter, so even expired items must be well
        // formed; the filter keeps starts <= now < ends, in the same seconds as now.
        return (0 until values.length()).map {
            val item = values.getJSONObject(it)
            val message = CosmosMessage(
                item.getString("id"), item.getInt("revision"), item.getString("title"),
                item.getString("body"), item.getString("kind"), item.getLong("starts_at"), item.getLong("ends_at")
            )
            require(message.id.matches(Regex("[a-f0-9-]{36}")) && message.revision > 0)
            require(message.title.length in 1..100 && message.body.length in 1..1500)
            require(message.kind in setOf("info", "maintenance", "important") && message.ends > message.starts)
            message
        }.filter { now in it.starts until it.ends }
    }

    /**
     * A missing or invalid cache yields an empty list instead of an exception.
     */
    fun read(c: Context) = runCatching { parse(prefs(c).getString("cache", "")!!) }.getOrDefault(emptyList())
    /**
     * The stored value defaults to 0 and parse requires revision > 0, so a new id is unseen; a
     * higher revision makes a seen message unseen again.
     */
    fun seen(c: Context, m: CosmosMessage) = prefs(c).getInt("seen:${m.id}", 0) >= m.revision
    fun markSeen(c: Context, m: CosmosMessage) {
        prefs(c).edit().putInt("seen:${m.id}", m.revision).apply()
    }

    suspend fun refresh(c: Context, force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        val p = prefs(c); val now = System.currentTimeMillis()
        // The timestamp is saved before the request, so failed attempts also start the 15-minute
        // wait; a negative difference (clock moved back) does not throttle. A throttled call
        // returns true.
        if (!force && now - p.getLong("attempt", 0L) in 0..<15 * 60_000L) return@withContext true
        p.edit().putLong("attempt", now).apply()
        // A new client is built per call, and the finally block tears it down.
        val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).callTimeout(8, TimeUnit.SECONDS).build()
        try {
            // The first value from CosmosAppUpdate.installed is sent as version_code.
            val code = CosmosAppUpdate.installed(c).first
            client.newCall(
                Request.Builder()
                    .url("https://updates.app-vendor.example/android/messages.json?version_code=${code}")
                    .build()
            ).execute().use { r ->
                require(r.isSuccessful)
                val source = r.body.source()
                // Buffering one byte past the cap shows an oversized body without reading all of
                // it.
                source.request(CACHE_LIMIT + 1)
                require(source.buffer.size <= CACHE_LIMIT)
                val body = source.readUtf8()
                // parse is called only for validation; if it throws, the catch returns false and
                // the old cache stays.
                parse(body)
                p.edit().putString("cache", body).putLong("updated", now).apply()
            }
            true
        } catch (_: Exception) {
            false
        } finally {
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }
    }
}
