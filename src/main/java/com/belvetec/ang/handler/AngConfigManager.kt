/*
 * Fetches a subscription over HTTP and turns its body into stored server profiles.
 * updateConfigViaSub first calls download, which follows redirects by hand and returns the body
 * together with the Subscription-Userinfo expiry. It then calls parse, which accepts JSON configs,
 * share links, or base64 of either. Last, it hands CosmosSubscriptionCommit the old and new items
 * under CosmosAccountStore.locked, with callbacks that replace the servers and persist the item. A
 * single bad entry is skipped, while a download or commit error becomes a failure count instead of
 * an exception.
 */
package com.belvetec.ang.handler

import android.util.Base64
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.CosmosDeviceAccessException
import com.belvetec.ang.util.CosmosDeviceIdentity
import com.belvetec.ang.util.CosmosJsonSubscription
import com.belvetec.ang.util.CosmosRemoteConfig
import com.belvetec.ang.util.CosmosSubscriptionCommit
import com.belvetec.ang.util.CosmosSubscriptionExpiry
import com.belvetec.ang.util.CosmosTlsPolicy
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

/** Downloads subscriptions and turns their bodies into stored server profiles. */
object AngConfigManager {
    private const val TAG = "site.procosmos.android"
    /**
     * Body cap of 2,097,152 bytes; download reads one byte past it so an oversized body can be
     * detected.
     */
    private const val MAX_BODY = 2 * 1024 * 1024
    /**
     * Redirect hops allowed after the first request, so there are at most six requests in all.
     */
    private const val MAX_REDIRECTS = 5
    /**
     * A line counts as a share link only when this regex matches the whole line; both hy2 and
     * hysteria2 later map to Hysteria2.
     */
    private val shareLink = Regex("(?i)(vless|vmess|trojan|ss|socks|hysteria2|hy2)://\\S+")

    /**
     * A parsed profile plus the raw JSON of a custom config, or null for share links.
     */
    private class Profile(val item: ProfileItem, val raw: String?)

    /**
     * Downloads [sub] and replaces its servers. Without [force] a disabled subscription is
     * skipped; with [retry] a failed download is tried once more.
     */
    fun updateConfigViaSub(sub: SubscriptionCache, force: Boolean, retry: Boolean = false): SubscriptionUpdateResult {
        // Returns skipCount 1 without any network call.
        if (!force && !sub.subscription.enabled) return SubscriptionUpdateResult(skipCount = 1)
        return try {
            // Without retry, or for a device-access refusal, the first error is rethrown.
            // Otherwise one more attempt is made, and any error it raises propagates.
            val (body, expire) = try {
                download(sub)
            } catch (e: IOException) {
                if (!retry || e is CosmosDeviceAccessException) throw e
                download(sub)
            }
            // Parsing happens before the lock, so a bad body leaves the stored servers untouched.
            val profiles = parse(body, sub.guid)
            // A body with no usable profile counts as a failure and keeps the old servers. This
            // return exits the function directly, so the warning below is not logged.
            if (profiles.isEmpty()) return SubscriptionUpdateResult(failureCount = 1)
            // current is reread inside the lock rather than taken from sub. Whatever the commit
            // returns becomes the result.
            CosmosAccountStore.locked {
                CosmosSubscriptionCommit.apply(
                    requested = sub.subscription,
                    current = MmkvManager.decodeSubscription(sub.guid),
                    expireSeconds = expire,
                    now = System.currentTimeMillis(),
                    replaceProfiles = { replaceProfiles(sub.guid, profiles) },
                    persist = { MmkvManager.encodeSubscription(sub.guid, it) },
                )
            }
        } catch (e: CosmosDeviceAccessException) {
            // A refusal keeps its errorCode so the caller can show it.
            SubscriptionUpdateResult(failureCount = 1, errorCode = e.errorCode)
        } catch (e: Exception) {
            // Only the exception's class name goes into the message; the throwable itself is
            // passed alongside.
            LogUtil.e(TAG, "Subscription update failed: ${e.javaClass.simpleName}", e)
            SubscriptionUpdateResult(failureCount = 1)
        }.also { if (it.successCount == 0) LogUtil.w(TAG, "Subscription ${sub.guid} not updated: $it") }
    }

    /** The body and the expiry that the Subscription-Userinfo header gives. */
    private fun download(sub: SubscriptionCache): Pair<String, Long?> {
        val app = AngApplication.application
        // Each download gets a fresh client with redirects turned off, so allowedRedirect can
        // check every hop. The finally block shuts the client's pool and dispatcher down.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .callTimeout(40, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        try {
            // The stored URL may be rewritten by remote config before the first request.
            var url = CosmosRemoteConfig.rewriteSubscriptionUrl(app, sub.subscription.url)
            // Each round either follows one redirect, returns, or throws, so falling out of the
            // loop means there were too many hops.
            repeat(MAX_REDIRECTS + 1) {
                val builder = Request.Builder().url(url).get()
                // When apply returns false, a User-Agent header is set here instead.
                if (!CosmosDeviceIdentity.apply(app, url, builder, sub.subscription.userAgent)) {
                    builder.header("User-Agent", CosmosDeviceIdentity.userAgent(sub.subscription.userAgent))
                }
                // use closes every response, including each redirect response, before the next
                // hop.
                client.newCall(builder.build()).execute().use { response ->
                    CosmosDeviceIdentity.requireAccepted(response.headers)
                    val location = response.header("Location")
                    // A redirect without a Location header falls through to the status check and
                    // fails as HTTP 3xx.
                    if (response.isRedirect && location != null) {
                        // Location is resolved against the current URL, so a relative value such
                        // as /sub keeps the current host.
                        val next = URI(url).resolve(location).toString()
                        if (!CosmosDeviceIdentity.allowedRedirect(app, url, next)) throw IOException("Redirect refused")
                        url = next
                        // return@use ends only this response's block; repeat then starts the next
                        // round with the new URL.
                        return@use
                    }
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    // At most MAX_BODY + 1 bytes are read, so a longer body is caught without
                    // reading all of it.
                    val bytes = response.body.byteStream().readNBytes(MAX_BODY + 1)
                    if (bytes.size > MAX_BODY) throw IOException("Subscription too large")
                    // Returns the UTF-8 text and the expiry parsed from Subscription-Userinfo; the
                    // header may be absent.
                    return String(bytes, Charsets.UTF_8) to CosmosSubscriptionExpiry.parse(response.header("Subscription-Userinfo"))
                }
            }
            throw IOException("Too many redirects")
        } finally {
            // Runs on every exit path, whether the call succeeded or failed.
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }
    }

    /**
     * Replaces the subscription's servers. A server whose title stands again keeps its id, so the
     * selection and its last delay survive a refresh.
     */
    private fun replaceProfiles(subId: String, profiles: List<Profile>): Int {
        // Maps each old server id of this subscription to its title, or to null when its profile
        // can't be read.
        val old = MmkvManager.decodeServerList(subId).associateWith { MmkvManager.decodeServerConfig(it)?.remarks }.toMutableMap()
        val kept = mutableSetOf<String>()
        // Each new profile claims the first unclaimed old id with the same title, so duplicate
        // titles pair off in order. For example, two old "DE" servers serve the first two new "DE"
        // entries, and a third one gets a new UUID.
        val guids = profiles.map { profile ->
            val reused = old.entries.firstOrNull { it.key !in kept && it.value == profile.item.remarks }?.key
            (reused ?: Utils.getUuid()).also { kept += it }
        }
        // Old ids that no profile claimed are removed entirely, along with their selection and
        // delay.
        old.keys.filterNot(kept::contains).forEach(MmkvManager::removeServer)
        // Reused ids are overwritten in place; encodeServerConfig does not add them to the id
        // lists a second time.
        profiles.forEachIndexed { index, profile -> MmkvManager.encodeServerConfig(guids[index], profile.item, profile.raw) }
        return profiles.size
    }

    /** JSON configs (an array or one object), share links one a line, or either in base64. */
    private fun parse(body: String, subId: String): List<Profile> {
        val text = body.trim()
        // A leading bracket or brace marks JSON: an array yields many configs, an object one
        // normalized config.
        if (text.startsWith("[") || text.startsWith("{")) {
            val configs = if (text.startsWith("[")) CosmosJsonSubscription.parseArray(text) else listOf(CosmosJsonSubscription.normalizeConfig(text))
            // Entries that fail validation drop out, but their position still sets the fallback
            // title number.
            return configs.mapIndexedNotNull { index, raw -> customProfile(raw, subId, index) }
        }
        // Lines are trimmed and blank ones dropped before matching.
        val lines = text.lines().map(String::trim).filter(String::isNotEmpty)
        // Share links are used only when every remaining line is one; a single other line sends
        // the whole body on to base64 decoding.
        if (lines.isNotEmpty() && lines.all(shareLink::matches)) return lines.mapNotNull { shareProfile(it, subId) }
        // Text that isn't valid base64 gives null here.
        val decoded = runCatching { String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8) }.getOrNull()
        // Recurses on the decoded text. A blank result, or one equal to the input, ends with no
        // profiles, which stops the recursion.
        return if (decoded.isNullOrBlank() || decoded.trim() == text) emptyList() else parse(decoded, subId)
    }

    private fun customProfile(raw: String, subId: String, index: Int): Profile? = try {
        // A config that validateConfig rejects with IllegalArgumentException is logged and
        // skipped.
        CosmosTlsPolicy.validateConfig(raw)
        // The title is the top-level remarks string. A missing, non-primitive or blank value
        // becomes "Сервер N", so the third entry gets "Сервер 3".
        val remarks = JsonParser.parseString(raw).asJsonObject.get("remarks")
            ?.takeIf { it.isJsonPrimitive }?.asString.orEmpty().ifBlank { "Сервер ${index + 1}" }
        // The item holds only type, subscription and title; the full config travels as raw.
        Profile(ProfileItem(EConfigType.CUSTOM, subscriptionId = subId, remarks = remarks), raw)
    } catch (e: IllegalArgumentException) {
        LogUtil.w(TAG, "Config ${index + 1} skipped: ${e.message}")
        null
    }

    /**
     * URL-safe base64 without padding or line wraps, used for share-link user info and the VMess
     * payload.
     */
    private fun decode64(value: String) =
        String(Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)

    /**
     * Any parse error yields null, so one bad link drops only itself.
     */
    private fun shareProfile(link: String, subId: String): Profile? = runCatching {
        val scheme = link.substringBefore("://").lowercase()
        // A VMess link carries base64 JSON instead of a URI, so it takes its own path.
        if (scheme == "vmess") return vmessProfile(link.substringAfter("://"), subId)
        val uri = URI(link)
        // Pairs without = are dropped, and only the values are URL-decoded; if a key repeats, its
        // last value wins.
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        // User info is URL-decoded and is empty when absent.
        val user = uri.rawUserInfo?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
        // Only schemes that the regex admits reach this point, so else covers hy2 and hysteria2.
        val type = when (scheme) {
            "vless" -> EConfigType.VLESS
            "trojan" -> EConfigType.TROJAN
            "ss" -> EConfigType.SHADOWSOCKS
            "socks" -> EConfigType.SOCKS
            else -> EConfigType.HYSTERIA2
        }
        // Shadowsocks and SOCKS carry "method:password" or "user:password", often in base64.
        val credentials = if (type == EConfigType.SHADOWSOCKS || type == EConfigType.SOCKS) {
            (if (':' in user) user else decode64(user)).split(':', limit = 2)
        } else listOf(null, user)
        // An absent port (-1) becomes null. Network defaults to tcp except for Hysteria2, and
        // security defaults to tls for Trojan and Hysteria2. path falls back to serviceName, which
        // buildConfig uses for gRPC. VLESS, Trojan and Hysteria2 put the whole user info into
        // password.
        val item = ProfileItem(
            configType = type,
            subscriptionId = subId,
            remarks = uri.rawFragment?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty(),
            server = uri.host,
            serverPort = uri.port.takeIf { it > 0 }?.toString(),
            password = credentials.getOrNull(1),
            method = credentials.getOrNull(0),
            flow = query["flow"],
            network = query["type"] ?: "tcp".takeIf { type != EConfigType.HYSTERIA2 },
            security = query["security"] ?: "tls".takeIf { type == EConfigType.TROJAN || type == EConfigType.HYSTERIA2 },
            sni = query["sni"],
            host = query["host"],
            path = query["path"] ?: query["serviceName"],
            fingerPrint = query["fp"],
            publicKey = query["pbk"],
            shortId = query["sid"],
        )
        Profile(item, null)
    }.getOrNull()

    private fun vmessProfile(encoded: String, subId: String): Profile {
        // Anything after # is cut off before decoding, and the JSON must be an object.
        val json = JsonParser.parseString(decode64(encoded.substringBefore('#'))).asJsonObject
        // Reads a primitive as a string, so a numeric port 443 becomes "443"; a missing, nested or
        // empty value gives null.
        fun field(name: String) = json.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() }
        // The cipher defaults to auto and the network to tcp; the tls field carries the security
        // name.
        val item = ProfileItem(
            configType = EConfigType.VMESS,
            subscriptionId = subId,
            remarks = field("ps").orEmpty(),
            server = field("add"),
            serverPort = field("port"),
            password = field("id"),
            method = field("scy") ?: "auto",
            network = field("net") ?: "tcp",
            security = field("tls"),
            sni = field("sni"),
            host = field("host"),
            path = field("path"),
            fingerPrint = field("fp"),
        )
        return Profile(item, null)
    }
}
