/*
 * Keeps up to five recent server fingerprints per subscription as a JSON array in an AtomicFile
 * under no-backup storage. record reads the stored list, puts the new fingerprint first through
 * ordered, and rewrites the file. read and ordered both keep only 64-character lowercase hex
 * values, drop duplicates and cap the list at five. read, record and clear lock on the object, so
 * no read or clear can interleave with a record's read-and-rewrite.
 */
package com.belvetec.ang.util

import android.content.Context
import android.util.AtomicFile
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.belvetec.ang.handler.CosmosPaymentStore
import java.io.File
import java.io.IOException

/**
 * Stores Cosmos recent server fingerprints in private no-backup storage.
 */
object CosmosRecentServers {
    private val fingerprintPattern = Regex("[a-f0-9]{64}")

    private fun directory(context: Context): File =
        File(context.noBackupFilesDir, "cosmos-recent-servers")

    private fun file(context: Context, subscription: String) =
        AtomicFile(File(directory(context), "${CosmosPaymentStore.scope("recent", subscription)}.json"))

    /**
     * Example: previous [a, b] with new b becomes [b, a, b], and distinct leaves [b, a].
     */
    fun ordered(previous: List<String>, fingerprint: String): List<String> =
        (listOf(fingerprint) + previous)
            .filter { it.matches(fingerprintPattern) }
            .distinct()
            .take(5)

    @Synchronized
    fun read(context: Context, subscription: String): List<String> = runCatching {
        if (subscription.isBlank()) return emptyList()
        val source = file(context, subscription)
        // A file over 2048 bytes fails require, and runCatching turns that, a missing file or bad
        // JSON into an empty list.
        require(source.baseFile.length() <= 2048)
        JsonParser.parseString(String(source.readFully(), Charsets.UTF_8)).asJsonArray
            .map { it.asString }
            .filter { it.matches(fingerprintPattern) }
            .distinct()
            .take(5)
    }.getOrDefault(emptyList())

    @Synchronized
    @Throws(IOException::class)
    fun record(context: Context, subscription: String, fingerprint: String) {
        if (subscription.isBlank()) return
        val servers = ordered(read(context, subscription), fingerprint)
        val array = JsonArray().apply { servers.forEach { add(it) } }
        val target = file(context, subscription)
        val output = target.startWrite()
        try {
            output.write(array.toString().toByteArray(Charsets.UTF_8))
            target.finishWrite(output)
        } catch (error: Exception) {
            target.failWrite(output)
            throw error
        }
    }

    @Synchronized
    fun clear(context: Context) {
        directory(context).listFiles()
            ?.filter { it.isFile }
            .orEmpty()
            .forEach { it.delete() }
    }
}
