/*
 * Imports a subscription from a link. It works out the link's identity and takes a snapshot of the
 * session. It then chooses to open, ask for confirmation or import, and finally saves, updates and
 * selects the subscription. Store keeps storage apart from this logic, and DeviceStore is the
 * default that backs it with device settings and the account store. Before each write under the
 * store lock, the snapshot is compared again, so a change of epoch, token or active id between
 * steps fails the check. A subscription created here stays marked pending until its update
 * succeeds; otherwise the finally block removes it.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.CosmosAuthException
import com.belvetec.ang.util.CosmosDeviceAccessException
import com.belvetec.ang.util.CosmosImportLink
import com.belvetec.ang.util.CosmosVpnPresence
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import java.util.UUID

object CosmosLinkImport {
    /**
     * Storage used by import, passed in as a parameter; locked must run its action under the lock
     * that guards the session and subscriptions.
     */
    interface Store {
        fun session(): CosmosLinkImportSession
        fun subscriptions(): List<SubscriptionCache>
        fun subscription(id: String): SubscriptionItem?
        fun vpnActive(): Boolean
        fun <T> locked(action: () -> T): T
        fun save(cache: SubscriptionCache)
        fun remove(id: String)
        suspend fun update(cache: SubscriptionCache): SubscriptionUpdateResult
        fun select(id: String)
    }

    private object DeviceStore : Store {
        override fun session() = CosmosLinkImportSession(
            CosmosAccountStore.epoch(),
            CosmosAccountStore.token(),
            MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB).orEmpty()
        )

        override fun subscriptions() = MmkvManager.decodeSubscriptions()
        override fun subscription(id: String) = MmkvManager.decodeSubscription(id)
        override fun vpnActive() = CosmosVpnPresence.servicesActive()
        override fun <T> locked(action: () -> T) = CosmosAccountStore.locked(action)
        override fun save(cache: SubscriptionCache) =
            MmkvManager.encodeSubscription(cache.guid, cache.subscription)

        override fun remove(id: String) = MmkvManager.removeSubscription(id)
        override suspend fun update(cache: SubscriptionCache) =
            AngConfigManager.updateConfigViaSub(cache, true)

        /**
         * Keeps the current server if it belongs to this subscription, otherwise picks the first
         * one, or an empty string when the list is empty. It then records id as the active
         * subscription.
         */
        override fun select(id: String) {
            val servers = MmkvManager.decodeServerList(id)
            val selected = MmkvManager.getSelectServer().orEmpty()
            MmkvManager.setSelectServer(servers.firstOrNull { it == selected } ?: servers.firstOrNull().orEmpty())
            MmkvManager.encodeSettings(CosmosAccountStore.ACTIVE_SUB, id)
        }
    }

    /**
     * Returns true when the subscription was opened or imported, and false when the caller must
     * confirm and call again with replace = true. Throws CosmosAuthException for a bad link, a
     * blocking state or a failed update.
     */
    suspend fun import(url: String, replace: Boolean, store: Store = DeviceStore): Boolean {
        val identity = CosmosImportLink.identity(url)
            ?: throw CosmosAuthException("Проверьте ссылку подписки.")
        val session = store.locked { store.session() }
        val active = store.subscription(session.activeId)
        // Subscriptions still pending login are skipped, so a half-finished import is never
        // reused.
        val existing = store.subscriptions().firstOrNull {
            CosmosImportLink.identity(it.subscription.url) == identity &&
                !it.subscription.cosmosLoginPending
        }
        val same = existing?.guid == session.activeId
        // The decision is taken under the lock, only after confirming the session has not changed
        // since the snapshot.
        when (store.locked {
            check(isCurrent(session, store))
            decision(session.token.isNotBlank(), same, store.vpnActive(), active != null, replace)
        }) {
            Decision.OPEN_EXISTING -> return true
            Decision.CONFIRM_REPLACE -> return false
            Decision.IMPORT -> Unit
        }
        // An existing entry keeps its guid and is not saved again; a new one gets a random guid
        // and the pending flag.
        val cache = existing ?: SubscriptionCache(
            UUID.randomUUID().toString(),
            SubscriptionItem(
                remarks = "Cosmos",
                url = url,
                userAgent = "v2rayNG/1.10.0",
                cosmosLoginPending = true
            )
        )

        try {
            store.locked {
                // VPN state is checked again because it may have started after the decision.
                check(isCurrent(session, store) && !store.vpnActive())
                if (existing == null) {
                    store.save(cache)
                }
            }
            coroutineContext.ensureActive()
            val result = store.update(cache)
            // Zero successes or zero configs both count as failure; an errorCode, when present,
            // supplies the message.
            if (result.successCount == 0 || result.configCount == 0) {
                throw CosmosAuthException(
                    result.errorCode?.let { CosmosDeviceAccessException(it).message }
                        ?: "Не удалось загрузить подписку. Проверьте интернет и срок подписки, затем повторите."
                )
            }
            coroutineContext.ensureActive()
            store.locked {
                check(isCurrent(session, store) && !store.vpnActive())
                // The item is read again because the update may have rewritten it.
                val subscription = store.subscription(cache.guid)
                    ?: error("Subscription changed")
                subscription.cosmosLoginPending = false
                store.save(SubscriptionCache(cache.guid, subscription))
                store.select(cache.guid)
            }
            return true
        } finally {
            // A newly created subscription still marked pending is removed again.
            if (existing == null) {
                // This also runs after success, when the flag is already false, so nothing is
                // removed.
                store.locked {
                    val pending = store.subscription(cache.guid)
                    if (pending?.cosmosLoginPending == true) {
                        store.remove(cache.guid)
                    }
                }
            }
        }
    }

    enum class Decision { IMPORT, OPEN_EXISTING, CONFIRM_REPLACE }

    /**
     * The order of cases matters. An email session with a different link throws even while the VPN
     * is on. With no token, VPN off, an active subscription and a different link, replace = false
     * gives CONFIRM_REPLACE and replace = true gives IMPORT.
     */
    fun decision(
        emailSession: Boolean,
        same: Boolean,
        vpnActive: Boolean,
        hasActive: Boolean,
        replace: Boolean,
    ): Decision = when {
        emailSession && !same -> throw CosmosAuthException("Вы вошли по почте. Чтобы добавить другую подписку, сначала выйдите из текущего аккаунта в настройках. Текущий аккаунт сохранён.")
        vpnActive && same -> Decision.OPEN_EXISTING
        vpnActive -> throw CosmosAuthException("Сначала отключите VPN в Cosmos и нажмите «Повторить». Текущее подключение сохранено.")
        hasActive && !same && !replace -> Decision.CONFIRM_REPLACE
        else -> Decision.IMPORT
    }

    /**
     * Data-class equality compares epoch, token and activeId.
     */
    private fun isCurrent(
        session: CosmosLinkImportSession,
        store: Store,
    ): Boolean = session == store.session()
}
