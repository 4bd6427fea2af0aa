/*
 * Keeps one pending device-reset record per epoch and subscription as a small JSON file in the
 * app's no-backup directory, written through AtomicFile. save writes a record and load reads it
 * back, returning null for anything oversized, mismatched or malformed. exists also counts the
 * .bak and .new sibling files that AtomicFile uses. carrySession copies matching records from an
 * old epoch to a new one, and the two clear methods delete either every record or one record that
 * still holds the same operation.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.util.AtomicFile
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.util.CosmosSubscriptionLink
import java.io.File
import java.util.UUID

object CosmosDeviceResetStore {
    private fun directory(context: Context) = File(context.noBackupFilesDir, "cosmos-device-resets")

    private fun file(context: Context, epoch: String, subId: String) =
        AtomicFile(File(directory(context), "${CosmosPaymentStore.scope(epoch, subId)}.json"))

    fun exists(context: Context, epoch: String, subId: String): Boolean {
        val atomic = file(context, epoch, subId)
        // Because the sibling files count, an interrupted write or a placeholder still reports as
        // present even when load returns null.
        return atomic.baseFile.exists() || File("${atomic.baseFile.path}.bak").exists() || File("${atomic.baseFile.path}.new").exists()
    }

    @Synchronized
    fun load(context: Context, epoch: String, subId: String): CosmosDeviceResetPending? =
        runCatching {
            val atomic = file(context, epoch, subId)
            // Only the base file's size is checked; files over 8192 bytes are rejected before they
            // are read.
            require(atomic.baseFile.length() <= 8192)
            val source = String(atomic.readFully(), Charsets.UTF_8)
            val json = JsonParser.parseString(source).asJsonObject
            // Any thrown exception inside runCatching makes load return null, so a record stored
            // under another epoch or subId is treated as unreadable.
            require(json.get("epoch").asString == epoch && json.get("subId").asString == subId)
            val operationId = json.get("operationId").asString
            // The parsed UUID is discarded; this only checks the format.
            UUID.fromString(operationId)
            val oldUrl = CosmosSubscriptionLink.validate(json.get("oldUrl").asString)
                ?: error("invalid old reset URL")
            // A missing or JSON-null newUrl gives null, but a present newUrl that fails validation
            // fails the whole load.
            val newUrl = json.get("newUrl")?.takeUnless { it.isJsonNull }?.asString?.let {
                CosmosSubscriptionLink.validate(it) ?: error("invalid new reset URL")
            }
            CosmosDeviceResetPending(epoch, subId, oldUrl, operationId, newUrl)
        }.getOrNull()

    @Synchronized
    fun save(context: Context, pending: CosmosDeviceResetPending) {
        val payload = JsonObject().apply {
            addProperty("epoch", pending.epoch)
            addProperty("subId", pending.subId)
            addProperty("oldUrl", pending.oldUrl)
            addProperty("operationId", pending.operationId)
            // A null newUrl is written as JSON null, which load reads back as null.
            addProperty("newUrl", pending.newUrl)
        }.toString().toByteArray(Charsets.UTF_8)
        val atomic = file(context, pending.epoch, pending.subId)
        val stream = atomic.startWrite()
        try {
            stream.write(payload)
            atomic.finishWrite(stream)
        } catch (exception: Exception) {
            // failWrite discards the partial write so the previous record stays, and the exception
            // is rethrown.
            atomic.failWrite(stream)
            throw exception
        }
    }

    @Synchronized
    fun carrySession(
        context: Context,
        oldEpoch: String,
        newEpoch: String,
        subscriptions: List<SubscriptionCache>,
    ) {
        subscriptions.forEach { item ->
            if (!exists(context, oldEpoch, item.guid)) return@forEach
            val current = load(context, oldEpoch, item.guid)
            val activeUrls = listOf(current?.oldUrl, current?.newUrl)
            // A readable record is carried only if the subscription's current URL equals its old
            // or new URL. Otherwise nothing is written under the new epoch, and the old-epoch file
            // is never deleted here.
            if (current != null && item.subscription.url in activeUrls) {
                save(context, CosmosDeviceResetPending(newEpoch, item.guid, current.oldUrl, current.operationId, current.newUrl))
            } else if (current == null) {
                // Unreadable entry: write a placeholder so exists() still reports it under the new epoch
                val atomic = file(context, newEpoch, item.guid)
                val stream = atomic.startWrite()
                try {
                    // This content is not JSON, so load under the new epoch returns null.
                    stream.write("invalid".toByteArray(Charsets.UTF_8))
                    atomic.finishWrite(stream)
                } catch (exception: Exception) {
                    atomic.failWrite(stream)
                    throw exception
                }
            }
        }
    }

    @Synchronized
    fun clear(context: Context) {
        // This removes files for every epoch, including any sibling files. A missing directory
        // gives null, so nothing happens.
        directory(context).listFiles()?.filter(File::isFile)?.forEach(File::delete)
    }

    @Synchronized
    fun clear(context: Context, pending: CosmosDeviceResetPending) {
        // An unreadable file, or a record saved later with a different operationId, is left in
        // place.
        if (load(context, pending.epoch, pending.subId)?.operationId == pending.operationId) {
            file(context, pending.epoch, pending.subId).delete()
        }
    }
}
