/*
 * Bridges an OkHttp asynchronous call to a suspended coroutine that waits for a string body or
 * null. Each outcome first passes the client to cleanupFetchClient, then resumes only while the
 * continuation is still active.
 */
package com.belvetec.ang.util

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

internal class FetchCallback(
    private val continuation: CancellableContinuation<String?>,
    private val client: OkHttpClient,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        CosmosRemoteConfig.cleanupFetchClient(client)
        if (continuation.isActive) continuation.resume(null)
    }

    override fun onResponse(call: Call, response: Response) {
        val body = runCatching {
            response.use { r ->
                // Only accept bodies of at most 32 KiB; anything larger yields null.
                if (r.code == 200 && r.body.contentLength() <= 32768L) {
                    val source = r.body.source()
                    // request(32769) returns false when the stream ends first, so a body of
                    // unknown length (-1, which passes the check above) still cannot exceed the
                    // cap.
                    if (!source.request(32769L)) {
                        source.readUtf8()
                    } else null
                } else null
            }
        }.getOrNull()
        CosmosRemoteConfig.cleanupFetchClient(client)
        if (continuation.isActive) continuation.resume(body)
    }
}
