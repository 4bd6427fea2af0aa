/*
 * Adapts CosmosRemoteConfig.fetch into a suspend function value that takes a URL string.
 */
package com.belvetec.ang.util

internal class RefreshFetcher(
    private val receiver: CosmosRemoteConfig,
) : suspend (String) -> String? {
    override suspend operator fun invoke(url: String): String? = receiver.fetch(url)
}
