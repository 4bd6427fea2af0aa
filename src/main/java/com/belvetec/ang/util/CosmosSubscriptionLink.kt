/*
 * Accepts a subscription URL only if it uses https on the default port, sits on a listed host, has
 * a single token path segment and carries no credentials, query or fragment; cabinetUrl embeds the
 * accepted URL in a portal link.
 */
package com.belvetec.ang.util

import com.belvetec.ang.AngApplication
import java.net.URI
import java.net.URLEncoder
import java.util.Locale

internal object CosmosSubscriptionLink {
    private val hosts = setOf(
        "sub.alpha.example",
        "sub.beta.example",
        "sub.gamma.example",
    )
    /**
     * Must match the whole path: 6 to 100 token characters, with an optional trailing slash.
     */
    private val tokenPath = Regex("/[A-Za-z0-9_-]{6,100}/?")

    fun validate(raw: String): String? = try {
        val candidate = raw.trim()
        // Falls back to the trimmed input when canonicalization fails.
        val canonical = runCatching {
            CosmosRemoteConfig.canonicalSubscriptionUrl(AngApplication.application, candidate)
        }.getOrDefault(candidate)
        val uri = URI(canonical)
        // The length limit is checked on the trimmed input, while the other checks apply to the
        // canonical form.
        val hasSafeShape = candidate.length in 20..2048 &&
            uri.scheme.equals("https", ignoreCase = true) &&
            uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443) &&
            uri.host?.lowercase(Locale.ROOT) in hosts &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            (uri.rawPath ?: "").matches(tokenPath)
        canonical.takeIf { hasSafeShape }
    } catch (e: Exception) {
        null
    }

    fun cabinetUrl(subscriptionUrl: String): String? =
        validate(subscriptionUrl)?.let {
            "https://portal.example/start?sub_url=" + URLEncoder.encode(it, "UTF-8")
        }
}
