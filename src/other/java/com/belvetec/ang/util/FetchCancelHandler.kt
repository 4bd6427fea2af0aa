/*
 * Cancellation handler for a pending fetch: aborts the OkHttp call, then passes its client to
 * cleanupFetchClient.
 */
package com.belvetec.ang.util

import okhttp3.Call
import okhttp3.OkHttpClient

internal class FetchCancelHandler(
    private val call: Call,
    private val client: OkHttpClient,
) : (Throwable?) -> Unit {
    override operator fun invoke(e: Throwable?) {
        call.cancel()
        CosmosRemoteConfig.cleanupFetchClient(client)
    }
}
