/*
 * Creates a stable 64-hex-character device ID and adds it, with OS, model and User-Agent headers,
 * to requests whose URL passes `trusted`. `id` keeps the value in a locked file and creates it
 * through `derive` only when the stored copy is missing or malformed. `apply` adds headers only
 * after `trusted` returns true, and `allowedRedirect` also requires the host to stay the same.
 * `rejectionCode` and `requireAccepted` turn response flags into a `CosmosDeviceAccessException`.
 */
package com.belvetec.ang.util

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import okhttp3.Headers
import okhttp3.Request

object CosmosDeviceIdentity {
    private val validId = Regex("[a-f0-9]{64}")
    private val tokenPath = Regex("/[A-Za-z0-9_-]{6,100}/?")

    @Synchronized
    fun id(context: Context): String {
        val file = File(context.noBackupFilesDir, "cosmos-device-identity-v1")
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw").use { raf ->
            raf.channel.lock().use {
                // A stored value is reused only if it is exactly 64 bytes and matches `validId`; a
                // 30-byte or non-hex file is overwritten with a new value.
                if (raf.length() == 64L) {
                    val value = ByteArray(64).also(raf::readFully).toString(Charsets.US_ASCII)
                    if (validId.matches(value)) return value
                }
                val generated = derive(
                    context.packageName,
                    runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull(),
                )
                raf.seek(0)
                raf.write(generated.toByteArray(Charsets.US_ASCII))
                // Setting the length to 64 removes any longer leftover content, so the next read
                // passes the length check.
                raf.setLength(64)
                // Flushes to disk before returning, so a crash does not lose an ID that a request
                // may already have sent.
                raf.fd.sync()
                return generated
            }
        }
    }

    internal fun derive(namespace: String, androidId: String?, random: () -> String = { UUID.randomUUID().toString() }): String {
        // Known shared or placeholder Android IDs are not used as a device source
        val lower = androidId?.lowercase(Locale.ROOT)
            ?.takeIf { it.matches(Regex("[a-f0-9]{16}")) && it !in listOf("9774d56d682e549c", "0000000000000000") }
        // If there is no usable Android ID, a random UUID is used, and `id` persists the result so
        // it stays stable afterwards.
        val source = lower?.let { "android:$it" } ?: "random:${random()}"
        // The SHA-256 digest is 32 bytes, which gives 64 lowercase hex characters and matches
        // `validId`.
        return MessageDigest.getInstance("SHA-256")
            .digest("cosmos-hwid-v1|$namespace|$source".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun trusted(context: Context, raw: String) = runCatching {
        val uri = URI(raw)
        // Any URI parse error gives false. The path must be one 6–100 character token with an
        // optional trailing slash, so `/abc123/` passes but `/a/b` fails.
        raw.length in 20..2048 &&
            uri.scheme.equals("https", true) && uri.userInfo == null &&
            uri.port in listOf(-1, 443) && uri.rawQuery == null &&
            uri.rawFragment == null && uri.rawPath?.matches(tokenPath) == true &&
            CosmosRemoteConfig.isKnownSubscriptionHost(context, uri.host ?: "")
    }.getOrDefault(false)

    fun allowedRedirect(context: Context, original: String, next: String) =
        trusted(context, next) && runCatching { URI(original).host.equals(URI(next).host, true) }.getOrDefault(false)

    fun apply(
        context: Context,
        url: String,
        builder: Request.Builder,
        userAgent: String? = null,
    ): Boolean {
        if (!trusted(context, url)) return false
        val isTv = (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
            ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        builder
            .header("x-hwid", id(context))
            .header("x-device-os", if (isTv) "Android TV" else "Android")
            .header("x-ver-os", headerText(Build.VERSION.RELEASE, Build.VERSION.SDK_INT.toString()))
            .header("x-device-model", headerText("${Build.MANUFACTURER} ${Build.MODEL}", "Android device"))
            .header("User-Agent", userAgent(userAgent))
        return true
    }

    internal fun userAgent(custom: String?): String {
        // A custom value is used only if it has 1–192 printable ASCII characters; the Cosmos
        // suffix is always added.
        val base = custom?.takeIf { it.length in 1..192 && it.all { c -> c.code in 32..126 } }
            ?: "v2rayNG/1.10.0"
        return "$base Cosmos/0.16.8"
    }

    /**
     * Drops characters outside printable ASCII, trims, and cuts to 128 characters; if the result
     * is empty, the fallback is used.
     */
    private fun headerText(raw: String, fallback: String): String =
        raw.filter { it.code in 32..126 }.trim().take(128).ifEmpty { fallback }

    fun rejectionCode(headers: Headers): String? = when {
        // A missing header is null and never equals "true". A device limit takes priority over
        // `hwid_not_supported`.
        listOf("x-hwid-max-devices-reached", "x-hwid-limit").any { headers[it].equals("true", true) } -> "device_limit"
        headers["x-hwid-not-supported"].equals("true", true) -> "hwid_not_supported"
        else -> null
    }

    fun requireAccepted(headers: Headers) {
        val rejected = rejectionCode(headers)
        if (rejected != null) {
            throw CosmosDeviceAccessException(
                if (rejected == "device_limit") "device_limit_exceeded" else rejected,
            )
        }
    }
}
