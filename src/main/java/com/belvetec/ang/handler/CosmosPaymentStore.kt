package com.belvetec.ang.handler

import android.content.Context
import android.util.AtomicFile
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.util.CosmosRenewalPlan
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

/**
 * Persists pending checkouts per scope in hashed files. Records from the older single-slot file are
 * still read and migrated into the hashed slot.
 */
object CosmosPaymentStore {
    /**
     * SHA-256 hex of both components, so raw epoch and identity values never become file names.
     */
    fun scope(epoch: String, identity: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$epoch\u0000$identity".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun checkoutScope(identity: String): String =
        scope("checkout", identity)

    /**
     * Loads the checkout record for [identity]. A record still stored under the [epoch] scope is
     * moved into the epoch-independent checkout scope.
     */
    fun loadCheckout(
        context: Context,
        epoch: String,
        identity: String,
    ): CosmosPendingPayment? = synchronized(this) {
        val standaloneScope = checkoutScope(identity)
        val oldScope = scope(epoch, identity)
        // Leftover ".bak" or ".new" files count as existing.
        val standaloneExists = exists(file(context, standaloneScope))
        val standalone = load(context, standaloneScope)
        if (standalone != null) {
            // The epoch-scoped copy is redundant once the checkout record exists.
            if (oldScope != standaloneScope) clear(context, oldScope)
            return standalone
        }
        // A checkout file that exists but cannot be read yields null rather than falling back to
        // the epoch copy, so an older epoch record never overwrites it.
        if (standaloneExists) return null

        val scoped = load(context, oldScope) ?: return null
        // The old record is cleared only after the copy has been saved; on failure it is returned as is.
        val promoted = scoped.copy(scope = standaloneScope)
        return runCatching {
            save(context, promoted)
            // The request id guard deletes only the record that was copied, not one written to the
            // old scope since.
            clear(context, scoped.scope, scoped.requestId)
            promoted
        }.getOrElse { scoped }
    }

    private fun legacyFile(context: Context) =
        AtomicFile(File(context.noBackupFilesDir, "cosmos-payment.json"))
    private fun directory(context: Context) =
        File(context.noBackupFilesDir, "cosmos-payments")

    /**
     * The scope is hashed again, so every record name is 64 hex characters plus ".json", which the
     * pattern in clear(context) relies on.
     */
    private fun file(context: Context, scope: String) =
        AtomicFile(File(directory(context), "${CosmosPaymentStore.scope("payment-record", scope)}.json"))

    private fun exists(file: AtomicFile): Boolean =
        file.baseFile.exists() ||
            File(file.baseFile.path + ".bak").exists() ||
            File(file.baseFile.path + ".new").exists()

    private fun read(file: AtomicFile, scope: String): CosmosPendingPayment? = runCatching {
        val root = JsonParser.parseString(String(file.readFully(), Charsets.UTF_8)).asJsonObject
        // One legacy file serves every scope, so a record stored for another scope is rejected
        // here.
        require(root["scope"].asString == scope)
        val requestId = root["requestId"].asString.also { UUID.fromString(it) }
        val amount = root["amountRub"].asInt
        val allowedPlan = CosmosRenewalPlan(
            root["planKey"].asString,
            root["months"].asInt,
            amount,
            root["devices"]?.asInt ?: 0,
            root["originalAmountRub"]?.asInt ?: amount,
            root["discountPercent"]?.asInt ?: 0,
            root["promoDiscountPercent"]?.asInt ?: 0,
            root["discountLabel"]?.asString.orEmpty(),
            root["promoCode"]?.asString.orEmpty(),
            root["bonusDays"]?.asInt ?: 0,
        )
        // Reject records whose plan values are out of range or malformed.
        require(allowedPlan.amountRubles in 1..1_000_000)
        // Either a month plan (devices 0, months 1..36) or a device plan (months 0, devices
        // 1..1000, key such as "device_5" for 5 devices).
        require(
            allowedPlan.devices == 0 && allowedPlan.months in 1..36 ||
                allowedPlan.months == 0 && allowedPlan.devices in 1..1000 && allowedPlan.key == "device_${allowedPlan.devices}"
        )
        require(allowedPlan.amountRubles <= allowedPlan.originalAmountRub && allowedPlan.originalAmountRub <= 1_000_000)
        require(allowedPlan.discountPercent in 0..100 && allowedPlan.promoDiscountPercent in 0..100)
        require(allowedPlan.bonusDays in 0..3650)
        require(allowedPlan.promoCode.length <= 80 && allowedPlan.discountLabel.length <= 120)
        require((allowedPlan.promoCode + allowedPlan.discountLabel).none { it.isISOControl() })
        // A JSON null orderId reads as null, matching what save writes for a null orderId.
        val order = root["orderId"]?.takeIf { !it.isJsonNull }?.asString
        // If the field is present it must be a boolean, and any other value rejects the whole
        // record.
        val cancelRequested = root["cancelRequested"]?.let {
            require(it.isJsonPrimitive && it.asJsonPrimitive.isBoolean)
            it.asBoolean
        } ?: false
        CosmosPendingPayment(scope, requestId, allowedPlan, order, cancelRequested)
    }.getOrNull()

    fun load(context: Context, scope: String): CosmosPendingPayment? = synchronized(this) {
        val hashed = file(context, scope)
        if (!exists(hashed)) {
            // The legacy record is still returned when copying it to the hashed slot fails.
            return read(legacyFile(context), scope)?.also { runCatching { save(context, it) } }
        }
        read(hashed, scope)
    }

    @Synchronized
    @Throws(IOException::class)
    fun save(context: Context, pending: CosmosPendingPayment) {
        val root = JsonObject().apply {
            addProperty("scope", pending.scope)
            addProperty("requestId", pending.requestId)
            addProperty("planKey", pending.plan.key)
            addProperty("months", pending.plan.months)
            addProperty("amountRub", pending.plan.amountRubles)
            addProperty("orderId", pending.orderId)
            addProperty("devices", pending.plan.devices)
            addProperty("originalAmountRub", pending.plan.originalAmountRub)
            addProperty("discountPercent", pending.plan.discountPercent)
            addProperty("promoDiscountPercent", pending.plan.promoDiscountPercent)
            addProperty("discountLabel", pending.plan.discountLabel)
            addProperty("promoCode", pending.plan.promoCode)
            addProperty("bonusDays", pending.plan.bonusDays)
            addProperty("cancelRequested", pending.cancelRequested)
        }
        val target = file(context, pending.scope)
        val stream = target.startWrite()
        try {
            stream.write(root.toString().toByteArray(Charsets.UTF_8))
            target.finishWrite(stream)
        } catch (e: Exception) {
            target.failWrite(stream)
            throw e
        }
        // The legacy record is dropped once it has been written to the hashed slot.
        if (read(legacyFile(context), pending.scope) != null) legacyFile(context).delete()
    }

    @Synchronized
    fun clear(context: Context, scope: String, expectedRequestId: String? = null) {
        file(context, scope).also { target ->
            val shouldRemove = expectedRequestId?.let { expected ->
                // With an expected request id, only a readable record carrying it is deleted.
                read(target, scope)?.requestId == expected
            } ?: true
            // Without an expected request id the record is removed unconditionally.
            if (shouldRemove) target.delete()
        }
        // The legacy record follows the same request id rule.
        read(legacyFile(context), scope)?.let { legacy ->
            if (expectedRequestId == null || legacy.requestId == expectedRequestId) legacyFile(context).delete()
        }
    }

    @Synchronized
    fun clear(context: Context) {
        legacyFile(context).delete()
        // Remove every hashed record, including its backup and pending-write files.
        directory(context).listFiles()
            ?.map { it.name.removeSuffix(".bak").removeSuffix(".new") }
            ?.distinct()
            ?.filter { it.matches(Regex("^[a-f0-9]{64}\\.json$")) }
            ?.forEach { AtomicFile(File(directory(context), it)).delete() }
        // Remove the directory itself once it is empty.
        directory(context).delete()
    }

    /**
     * Records that the success sound for [orderId] has been claimed; returns true only the first
     * time for a given order, and false on any error.
     */
    @Synchronized
    fun claimSuccessSound(context: Context, orderId: String): Boolean = runCatching {
        // Order ids are 1 to 128 characters from letters, digits, "_" and "-".
        require(orderId.matches(Regex("^[A-Za-z0-9_-]{1,128}$")))
        val key = scope("payment-success", orderId)
        val store = AtomicFile(File(context.noBackupFilesDir, "cosmos-payment-success.json"))
        val consumed = if (store.baseFile.exists()) {
            JsonParser.parseString(String(store.readFully(), Charsets.UTF_8)).asJsonArray
                .map { it.asString }.toMutableSet()
        } else mutableSetOf()
        // An already claimed order returns false and nothing is written.
        if (!consumed.add(key)) return false
        val stream = store.startWrite()
        try {
            stream.write(JsonArray().also { array -> consumed.forEach(array::add) }
                .toString().toByteArray(Charsets.UTF_8))
            store.finishWrite(stream)
        } catch (e: Exception) {
            store.failWrite(stream)
            throw e
        }
        true
    }.getOrDefault(false)
}
