/*
 * Persists servers, subscriptions, latencies and settings in MMKV as Gson JSON, and keeps the id
 * lists as JSON string arrays in MAIN. The writers keep those lists in step. encodeServerConfig
 * appends a new id to the global list and to its subscription's list. removeServer takes the id
 * out of both and clears its profile, raw JSON, delay and selection. Removing a subscription
 * cascades to its servers. Reads that fail to parse give null or an empty list instead of
 * throwing.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.ServerAffiliationInfo
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

/**
 * The app's key-value stores, named as CosmosBackupPolicy lists them: MAIN holds the selected
 * server, all server ids (ANG_CONFIGS), the subscription order (SUB_IDS) and each subscription's
 * server ids (SUB_SERVERS_<id>); PROFILE_FULL_CONFIG, SERVER_RAW, SERVER_AFF and SUB are keyed by
 * server or subscription id; SETTING holds the preferences.
 */
object MmkvManager {
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"
    private const val KEY_SUB_IDS = "SUB_IDS"
    private const val KEY_SUB_SERVERS = "SUB_SERVERS_"
    private val gson = Gson()
    /**
     * Type token that lets Gson build a List<String> for the id lists.
     */
    private val listType = object : TypeToken<List<String>>() {}.type

    /**
     * Every store is opened in multi-process mode, and the getters below reopen it on each access.
     */
    private fun store(id: String) = MMKV.mmkvWithID(id, MMKV.MULTI_PROCESS_MODE)
    private val mainStorage get() = store("MAIN")
    private val profileStorage get() = store("PROFILE_FULL_CONFIG")
    private val serverRawStorage get() = store("SERVER_RAW")
    private val serverAffStorage get() = store("SERVER_AFF")
    private val subStorage get() = store("SUB")
    private val settingsStorage get() = store("SETTING")

    /**
     * A missing key or unparsable JSON gives an empty mutable list.
     */
    private fun decodeList(key: String): MutableList<String> =
        mainStorage.decodeString(key)?.let { runCatching { gson.fromJson<List<String>>(it, listType) }.getOrNull() }
            .orEmpty().toMutableList()

    /**
     * Replaces the whole list under key in MAIN with its JSON array form.
     */
    private fun encodeList(key: String, list: List<String>) {
        mainStorage.encode(key, gson.toJson(list))
    }

    //region settings
    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)
    fun decodeSettingsBool(key: String, defaultValue: Boolean = false) = settingsStorage.decodeBool(key, defaultValue)
    fun decodeSettingsStringSet(key: String): Set<String>? = settingsStorage.decodeStringSet(key)
    fun encodeSettings(key: String, value: String?) = settingsStorage.encode(key, value)
    fun encodeSettings(key: String, value: Boolean) = settingsStorage.encode(key, value)
    fun encodeSettings(key: String, value: MutableSet<String>) = settingsStorage.encode(key, value)
    //endregion

    //region servers
    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)
    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    fun decodeAllServerList(): List<String> = decodeList(KEY_ANG_CONFIGS)
    fun decodeServerList(subscriptionId: String): List<String> = decodeList(KEY_SUB_SERVERS + subscriptionId)

    /**
     * Null when no profile is stored or its JSON no longer parses into ProfileItem.
     */
    fun decodeServerConfig(guid: String): ProfileItem? = profileStorage.decodeString(guid)
        ?.let { runCatching { gson.fromJson(it, ProfileItem::class.java) }.getOrNull() }

    fun decodeServerRaw(guid: String): String? = serverRawStorage.decodeString(guid)

    /** Stores a profile (and the raw JSON of a custom one) under a guid in its subscription's list. */
    fun encodeServerConfig(guid: String, profile: ProfileItem, raw: String? = null) {
        profileStorage.encode(guid, gson.toJson(profile))
        serverRawStorage.encode(guid, raw)
        // The id is appended only when absent, so saving a server again keeps its place and never
        // duplicates it.
        decodeList(KEY_ANG_CONFIGS).takeIf { guid !in it }?.let { encodeList(KEY_ANG_CONFIGS, it + guid) }
        val key = KEY_SUB_SERVERS + profile.subscriptionId
        // The subscription's own list follows the same append-once rule, keyed by the profile's
        // subscriptionId.
        decodeList(key).takeIf { guid !in it }?.let { encodeList(key, it + guid) }
    }

    fun removeServer(guid: String) {
        // The subscription id is read first, because the profile is deleted below and the list key
        // depends on it.
        val subscriptionId = decodeServerConfig(guid)?.subscriptionId
        // The selection is cleared only when it points at this server.
        if (getSelectServer() == guid) mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        encodeList(KEY_ANG_CONFIGS, decodeList(KEY_ANG_CONFIGS) - guid)
        subscriptionId?.let { encodeList(KEY_SUB_SERVERS + it, decodeList(KEY_SUB_SERVERS + it) - guid) }
        profileStorage.removeValueForKey(guid)
        serverRawStorage.removeValueForKey(guid)
        // The stored delay goes with the server.
        serverAffStorage.removeValueForKey(guid)
    }

    fun removeServerViaSubid(subscriptionId: String) {
        // Removes each listed server, then the list key itself.
        decodeServerList(subscriptionId).forEach(::removeServer)
        mainStorage.removeValueForKey(KEY_SUB_SERVERS + subscriptionId)
    }

    /**
     * Null when no test was stored or its JSON doesn't parse.
     */
    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? = serverAffStorage.decodeString(guid)
        ?.let { runCatching { gson.fromJson(it, ServerAffiliationInfo::class.java) }.getOrNull() }

    /**
     * Stamps the delay with the current wall-clock time as checkedAt; a negative delay records no
     * response.
     */
    fun encodeServerTestDelayMillis(guid: String, delayMillis: Long) {
        serverAffStorage.encode(guid, gson.toJson(ServerAffiliationInfo(delayMillis, System.currentTimeMillis())))
    }
    //endregion

    //region subscriptions
    fun decodeSubscriptions(): List<SubscriptionCache> = decodeList(KEY_SUB_IDS).mapNotNull { id ->
        decodeSubscription(id)?.let { SubscriptionCache(id, it) }
    }

    /**
     * Null when missing or unparsable; decodeSubscriptions skips such ids and keeps the SUB_IDS
     * order for the rest.
     */
    fun decodeSubscription(id: String): SubscriptionItem? = subStorage.decodeString(id)
        ?.let { runCatching { gson.fromJson(it, SubscriptionItem::class.java) }.getOrNull() }

    /**
     * The id is appended to SUB_IDS only once, so an update keeps the subscription's position.
     */
    fun encodeSubscription(guid: String, item: SubscriptionItem) {
        subStorage.encode(guid, gson.toJson(item))
        decodeList(KEY_SUB_IDS).takeIf { guid !in it }?.let { encodeList(KEY_SUB_IDS, it + guid) }
    }

    /**
     * Removes the item, then its id from the order, then its servers and their list.
     */
    fun removeSubscription(guid: String) {
        subStorage.removeValueForKey(guid)
        encodeList(KEY_SUB_IDS, decodeList(KEY_SUB_IDS) - guid)
        removeServerViaSubid(guid)
    }

    /** Removes every subscription of the signed-out account and their servers. */
    fun clearCosmosAccount() {
        // Loops over a copy of SUB_IDS read once, so each removeSubscription that rewrites the
        // list does not disturb the loop.
        decodeList(KEY_SUB_IDS).forEach(::removeSubscription)
        // Clears the selection even if it pointed at a server outside these subscriptions.
        mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
    }
    //endregion
}
