/*
 * Keeps a signed, rotating map of subscription hosts in SharedPreferences and uses it to rewrite
 * subscription URLs forward to replacement hosts or back to their bootstrap roots. refresh tries
 * PRIMARY, then FALLBACK, and hands each body to accept. accept verifies the envelope and stores
 * it in "signed_state" as the latest envelope plus a list of proofs. read re-verifies every stored
 * proof in revision order on each call, rebuilding the known hosts and their root origins.
 * refreshLock serialises refreshes, and the @Synchronized read and accept serialise state access.
 */
package com.belvetec.ang.util

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.net.Proxy
import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object CosmosRemoteConfig {
    private const val PREFS = "cosmos_remote_config"
    /**
     * Byte cap on an envelope, checked on its UTF-8 size in verifyEnvelope and on the body read in
     * fetch.
     */
    private const val LIMIT = 32768
    /**
     * Caps hosts per config, the number of stored proofs, and how many hosts may be known beyond
     * the roots.
     */
    private const val MAX_HOSTS = 32
    /**
     * Milliseconds between refreshes after a success (21,600,000 ms is six hours); due uses 60,000
     * ms after a failure.
     */
    const val INTERVAL = 21_600_000L
    /** Bootstrap roots accepted when reconstructing a signed rotation chain. */
    private val roots = setOf(
        "sub.alpha.example",
        "sub.beta.example",
        "sub.gamma.example",
    )

    /** Base64-encoded X.509 (SubjectPublicKeyInfo) RSA public key. */
    const val PUBLIC_KEY = ""
    private val refreshLock = Mutex()
    const val PRIMARY = "https://config-a.example/android/config.json"
    const val FALLBACK = "https://config-b.example/android/config.json"

    /**
     * expiresAt is in seconds, compared with nowSeconds; subscriptionHosts maps an old host to its
     * replacement.
     */
    data class Config(
        val revision: Long,
        val expiresAt: Long,
        val subscriptionHosts: Map<String, String>,
    )

    /**
     * known holds the roots plus every replacement host a proof introduced, origins maps each
     * known host to the root it descends from, and envelope is the raw latest string.
     */
    private data class Stored(
        val config: Config?,
        val known: Set<String>,
        val proofs: List<String>,
        val envelope: String?,
        val origins: Map<String, String>,
    )

    private fun objectJson(raw: String): JSONObject {
        val tokener = JSONTokener(raw)
        val value = tokener.nextValue()
        require(value is JSONObject && tokener.nextClean() == '\u0000')
        return value
    }

    /**
     * Only integral JSON numbers pass, because the tokener yields Int or Long for them; 1.0 or "1"
     * is rejected.
     */
    private fun number(obj: JSONObject, key: String): Long {
        val value = obj.get(key)
        require(value is Int || value is Long)
        return (value as Number).toLong()
    }

    /**
     * A host must be 4 to 253 characters, already lowercase, have at least two parts, and not end
     * in .localhost or .local.
     */
    private fun host(value: String): Boolean = value.length in 4..253 &&
        value == value.lowercase(Locale.ROOT) &&
        value.split(*charArrayOf()).let { it.size >= 2 && it.all { p -> p.matches(Regex("")) } } &&
        value.substringAfterLast('.').matches(Regex("")) &&
        !value.endsWith(".localhost") && !value.endsWith(".local")

    /**
     * Any failed check or parse makes this return null instead of throwing.
     */
    internal fun verifyEnvelope(raw: String, publicKey: String = PUBLIC_KEY): Config? = runCatching {
        require(raw.toByteArray(Charsets.UTF_8).size <= LIMIT)
        val envelope = objectJson(raw)
        // The envelope must contain exactly the two string fields payload and signature.
        require(envelope.length() == 2 && envelope.get("payload") is String && envelope.get("signature") is String)
        val payload = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP)
        val signature = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP)
        // Payload must be 1 to 16,384 bytes and signature 256 to 512 bytes before any key work.
        require(payload.size in 1..16 * 1024 && signature.size in 256..512)
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)))
        require(Signature.getInstance("").run {
            initVerify(key)
            update(payload)
            verify(signature)
        })
        // The payload is parsed only after its raw bytes pass the signature check.
        val body = objectJson(String(payload, Charsets.UTF_8))
        // length() == 4 plus the lookups below mean the body holds exactly schema, revision,
        // expiresAt and subscriptionHosts.
        require(body.length() == 4 && number(body, "schema") == 1L)
        val revision = number(body, "revision")
        val expires = number(body, "expiresAt")
        require(revision in 1L until (1L shl 53) && expires in 1L until 253402300800L)
        val hostsObject = body.getJSONObject("subscriptionHosts")
        require(hostsObject.length() <= MAX_HOSTS)
        val hosts = linkedMapOf<String, String>().also { result ->
            for (key in hostsObject.keys()) {
                val value = hostsObject.get(key)
                // Both sides must be valid hosts, and a host may not map to itself.
                require(value is String && host(key) && host(value) && key != value)
                result[key] = value
            }
        }
        // No chaining inside one config: {a->b, b->c} is rejected, so rewrite only ever takes one
        // hop.
        require(hosts.values.all { it !in hosts.keys })
        Config(revision, expires, hosts)
    }.getOrNull()

    /**
     * State is rebuilt from preferences on each call. Any bad proof, parse error or broken rule
     * returns the roots-only initial state with no config.
     */
    @Synchronized
    private fun read(context: Context, key: String): Stored {
        val initial = Stored(null, roots, emptyList(), null, roots.associateWith { it })
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("signed_state", null) ?: return initial
        return runCatching {
            require(raw.length <= 1_114_112)
            val state = objectJson(raw)
            val encoded = state.getJSONArray("proofs")
            require(encoded.length() <= MAX_HOSTS)
            val known = roots.toMutableSet()
            val origins = roots.associateWith { it }.toMutableMap()
            val proofs = mutableListOf<String>()
            var previous = 0L
            // Each proof needs a strictly higher revision and may only map from hosts already
            // known, so every new host chains back to a root. With root r, proof 1 r->x gives x
            // origin r, and proof 2 x->y gives y origin r.
            repeat(encoded.length()) { index ->
                val proof = encoded.getString(index)
                val config = verifyEnvelope(proof, key)!!
                require(config.revision > previous && config.subscriptionHosts.keys.all(known::contains))
                // An already known host keeps its first origin. from is known, so it already has
                // an entry in origins.
                config.subscriptionHosts.forEach { (from, to) -> if (to !in origins) origins[to] = origins.getValue(from) }
                known += config.subscriptionHosts.values
                require(known.size <= roots.size + MAX_HOSTS)
                previous = config.revision
                proofs += proof
            }
            val latest = state.getString("latest")
            val config = verifyEnvelope(latest, key)!!
            // latest may share the last proof's revision because accept also stores it as a proof
            // when it added hosts.
            require(config.revision >= previous && config.subscriptionHosts.keys.all(known::contains))
            config.subscriptionHosts.forEach { (from, to) -> if (to !in origins) origins[to] = origins.getValue(from) }
            known += config.subscriptionHosts.values
            Stored(config, known, proofs, latest, origins)
        }.getOrDefault(initial)
    }

    fun snapshot(context: Context): Config? = read(context, PUBLIC_KEY).config

    /**
     * The input is lowercased before lookup, and the roots count as known even with nothing
     * stored.
     */
    fun isKnownSubscriptionHost(context: Context, host: String): Boolean =
        read(context, PUBLIC_KEY).known.contains(host.lowercase(Locale.ROOT))

    internal fun snapshotWithKey(context: Context, key: String): Config? =
        read(context, key).config

    /**
     * Returns true when the envelope is committed, or when it matches the stored revision byte for
     * byte.
     */
    @Synchronized
    internal fun accept(
        context: Context,
        raw: String,
        nowSeconds: Long,
        key: String = PUBLIC_KEY,
    ): Boolean {
        val config = verifyEnvelope(raw, key) ?: return false
        // Expiry is checked only here; read does not check expiresAt, so a stored config stays in
        // use after it expires.
        if (config.expiresAt <= nowSeconds) return false
        val current = read(context, key)
        if (config.revision < (current.config?.revision ?: 0L)) return false
        // A repeat of the current revision is accepted only if identical to the stored envelope,
        // and nothing is rewritten.
        current.config?.takeIf { config.revision == it.revision }
            ?.let { return raw == current.envelope }
        if (!config.subscriptionHosts.keys.all(current.known::contains)) return false
        val additions = config.subscriptionHosts.values.filterNot(current.known::contains)
        if ((current.known + additions).size > roots.size + MAX_HOSTS) return false
        // An envelope joins the proofs only if it adds hosts, so proofs hold just the rotations
        // needed to rebuild known.
        val proofs = current.proofs + if (additions.isNotEmpty()) listOf(raw) else emptyList()
        if (proofs.size > MAX_HOSTS) return false
        // commit writes synchronously and reports whether the write succeeded.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("signed_state", JSONObject()
                .put("proofs", JSONArray(proofs))
                .put("latest", raw)
                .toString())
            .commit()
    }

    fun canonicalSubscriptionUrl(context: Context, raw: String): String =
        canonicalWithKey(context, raw, PUBLIC_KEY)

    internal fun canonicalWithKey(
        context: Context,
        raw: String,
        key: String,
    ): String {
        val stored = read(context, key)
        val currentHost = runCatching { URI(raw).host?.lowercase(Locale.ROOT) }
            .getOrNull()
        if (currentHost == null || currentHost in roots) return raw
        val rootHost = stored.origins[currentHost] ?: return raw
        return rewrite(
            raw,
            Config(1L, Long.MAX_VALUE, mapOf(currentHost to rootHost)),
        )
    }

    fun rewriteSubscriptionUrl(context: Context, raw: String): String =
        rewrite(raw, read(context, PUBLIC_KEY).config)

    /**
     * Only https URLs of 20 to 4096 characters with no user info, port -1 or 443, no fragment and
     * an absolute path are mapped. The port is dropped, and the raw path and query are kept.
     */
    internal fun rewrite(raw: String, config: Config?): String {
        return runCatching {
            val uri = URI(raw)
            if (raw.length !in 20..4096 ||
                !uri.scheme.equals("https", ignoreCase = true) ||
                uri.userInfo != null ||
                uri.port !in intArrayOf(-1, 443) ||
                uri.rawFragment != null
            ) return raw
            val path = uri.rawPath
            if (path.isNullOrEmpty() || !path.startsWith("/")) return raw
            val hosts = config?.subscriptionHosts ?: return raw
            val mapped = uri.host?.lowercase(Locale.ROOT)?.let(hosts::get) ?: return raw
            "https://$mapped${uri.rawPath}${uri.rawQuery?.let { "?$it" }.orEmpty()}"
        }.getOrDefault(raw)
    }

    suspend fun refresh(context: Context, force: Boolean = false): Boolean {
        return refreshWith(context, force, PUBLIC_KEY, { System.currentTimeMillis() }, { fetch(it) })
    }

    /**
     * The clock and fetcher are injectable. The clock gives milliseconds, divided by 1000 for
     * accept.
     */
    @Suppress("SwallowedException")
    internal suspend fun refreshWith(
        context: Context,
        force: Boolean,
        key: String,
        clock: () -> Long,
        fetcher: suspend (String) -> String?,
    ): Boolean {
        refreshLock.withLock {
            val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val last = preferences.getLong("attempted_at", 0L)
            // Unless forced, this returns early without fetching or recording an attempt.
            if (!force && !due(last, clock(), preferences.getBoolean("failed", false))) {
                return false
            }
            val accepted = try {
                // FALLBACK is tried when PRIMARY yields null or a body accept rejects; the first
                // accepted body ends the loop.
                listOf(PRIMARY, FALLBACK).firstNotNullOfOrNull { endpoint ->
                    fetcher(endpoint)?.takeIf { raw ->
                        accept(context, raw, clock() / 1000, key)
                    }
                } != null
            } catch (error: CancellationException) {
                // Rethrown so the coroutine cancels; no attempt is recorded in that case.
                throw error
            } catch (error: Exception) {
                false
            }
            // The time and outcome are recorded even on failure, so due waits 60 s after a failure
            // instead of INTERVAL.
            preferences.edit()
                .putLong("attempted_at", clock())
                .putBoolean("failed", !accepted)
                .apply()
            return accepted
        }
    }

    /**
     * A fresh client is built per call with no proxy, no redirects, no retry and 5/6/9 s
     * connect/read/call timeouts. cleanup closes its pool and dispatcher because the client is not
     * reused.
     */
    private suspend fun fetch(endpoint: String): String? =
        suspendCancellableCoroutine { continuation ->
            val client = OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .callTimeout(9, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()
            val call = client.newCall(Request.Builder().url(endpoint).header("Accept", "application/json").header("Cache-Control", "no-cache").build())
            fun cleanup() {
                client.connectionPool.evictAll()
                client.dispatcher.executorService.shutdown()
            }
            continuation.invokeOnCancellation { call.cancel(); cleanup() }
            call.enqueue(object : Callback {
                // A network failure resumes with null, so refreshWith moves on to the next
                // endpoint.
                override fun onFailure(call: Call, error: IOException) {
                    cleanup()
                    continuation.resume(null)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // A read that fails midway gives null, so the caller always resumes.
                        val body = runCatching {
                            // Responses outside 2xx give null.
                            it.takeIf { value ->
                                value.isSuccessful
                            }?.body?.let { value ->
                                value.source().use { source ->
                                    // Read at most one byte past the limit to detect oversized bodies
                                    source.request(LIMIT.toLong() + 1)
                                    // If 32,769 bytes are buffered, the body is over LIMIT and
                                    // yields null without being read.
                                    source.buffer.size.takeIf { size -> size <= LIMIT }?.let {
                                        source.readUtf8()
                                    }
                                }
                            }
                        }.getOrNull()
                        cleanup()
                        continuation.resume(body)
                    }
                }
            })
        }

    /**
     * Due when never attempted, when the clock moved backwards, or once enough time has passed.
     * last=1000, now=61000, failed gives 60,000 >= 60,000, so it is due.
     */
    internal fun due(last: Long, now: Long, failed: Boolean): Boolean =
        last <= 0L || now < last || now - last >= if (failed) 60_000L else INTERVAL
}
