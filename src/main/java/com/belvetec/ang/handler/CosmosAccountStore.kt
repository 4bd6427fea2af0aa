/*
 * Holds the Cosmos account token, active subscription id and a login epoch in MmkvManager
 * settings, and serializes changes to them with locked. Starting a login or clearing the account
 * replaces the epoch with a fresh UUID, so any install still holding the old epoch fails its
 * check.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.AngApplication
import com.belvetec.ang.util.CosmosBackupFiles
import com.belvetec.ang.util.CosmosRecentServers
import com.belvetec.ang.util.CosmosVpnPresence
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID

/** Cosmos account state, changed under an in-process and cross-process lock. */
object CosmosAccountStore {
    const val ACCOUNT_TOKEN = "cosmos_account_session"
    const val ACTIVE_SUB = "cosmos_subscription_id"
    private const val EPOCH = "cosmos_account_epoch"
    private val localLock = Any()
    fun token() = MmkvManager.decodeSettingsString(ACCOUNT_TOKEN).orEmpty()
    fun hasAccount(): Boolean = token().isNotBlank()
    fun epoch() = MmkvManager.decodeSettingsString(EPOCH).orEmpty()

    fun beginLoginSession() {
        locked {
            val newEpoch = UUID.randomUUID().toString()
            // Hands pending device-reset state from the old epoch to the new one before the epoch
            // changes, using the subscriptions as they stood.
            CosmosDeviceResetStore.carrySession(
                AngApplication.application,
                epoch(),
                newEpoch,
                MmkvManager.decodeSubscriptions(),
            )
            MmkvManager.encodeSettings(EPOCH, newEpoch)
            // Drops subscriptions left pending by an unfinished earlier login.
            MmkvManager.decodeSubscriptions()
                .filter { it.subscription.cosmosLoginPending }
                .forEach { MmkvManager.removeSubscription(it.guid) }
        }
    }

    /**
     * The monitor orders threads in this process and the file lock on cosmos-account.lock orders
     * other processes. Because action runs holding both, it must not call locked again, since
     * FileChannel.lock throws on an overlapping lock already held in the same JVM.
     */
    fun <T> locked(action: () -> T): T = synchronized(localLock) {
        RandomAccessFile(File(AngApplication.application.filesDir, "cosmos-account.lock"), "rw").use {
            it.channel.lock().use { action() }
        }
    }

    fun clearLocalAccount() {
        locked {
            check(!CosmosVpnPresence.servicesActive()) { "VPN must be stopped before logout" }
            // Make login finalization abort before account-owned references disappear.
            MmkvManager.encodeSettings(EPOCH, UUID.randomUUID().toString())
            MmkvManager.decodeSubscriptions().forEach { SubscriptionUpdater.cancelOne(subId = it.guid) }
            MmkvManager.clearCosmosAccount()
            MmkvManager.encodeSettings(ACTIVE_SUB, "")
            MmkvManager.encodeSettings(ACCOUNT_TOKEN, "")
            CosmosPaymentStore.clear(AngApplication.application)
            CosmosDeviceResetStore.clear(AngApplication.application)
            CosmosRecentServers.clear(AngApplication.application)
            MmkvManager.encodeSettings("cache_subscription_id", "")
            CosmosBackupFiles.clean(AngApplication.application, all = true)
        }
    }
}
