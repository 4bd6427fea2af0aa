/*
 * Pulls a validated subscription URL out of a cosmos import link and builds a comparison key from
 * a subscription URL.
 */
package com.belvetec.ang.util

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

object CosmosImportLink {
    /**
     * The key is the lowercased host plus the path without trailing slashes, so host Ex.com with
     * path /sub/ gives ex.com/sub.
     */
    fun identity(url: String): String? = CosmosSubscriptionLink.validate(url)?.let {
        val uri = URI(it)
        uri.host.lowercase(Locale.ROOT) + uri.path.trimEnd('/')
    }

    fun subscription(raw: String?): String? = try {
        if (raw == null || raw.length > 8192 || raw.any { it.isWhitespace() || it.code < 32 }) null else {
            when {
                // In the direct form, the remainder is used as is, with no percent-decoding.
                raw.startsWith("cosmos://import/https://") -> raw.removePrefix("cosmos://import/")
                else -> {
                    val uri = URI(raw)
                    val query = uri.rawQuery.orEmpty()
                    if (uri.scheme != "cosmos" || uri.host != "import" || uri.userInfo != null || uri.port != -1 || !uri.rawPath.orEmpty().isEmpty() || uri.rawFragment != null || !query.startsWith("url=") || '&' in query) null
                    else URLDecoder.decode(query.removePrefix("url="), "UTF-8")
                }
            }?.let { value ->
                if (value.any { it.isWhitespace() || it.code < 32 }) null else CosmosSubscriptionLink.validate(value)
            }
        }
    } catch (_: Exception) { null }
}
