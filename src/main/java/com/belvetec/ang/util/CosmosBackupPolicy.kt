/*
 * Decides which stores, main keys and files a portable backup includes.
 */
package com.belvetec.ang.util

object CosmosBackupPolicy {
    val profileStores = listOf("PROFILE_FULL_CONFIG", "SERVER_RAW", "SERVER_AFF", "SUB", "ASSET")

    fun portableMainKey(key: String) = key in setOf("SELECTED_SERVER", "ANG_CONFIGS", "SUB_IDS") ||
        key.startsWith("SUB_SERVERS_")

    /**
     * Matches each profile store or MAIN exactly, or with a .crc suffix.
     */
    fun portableFile(name: String) = (profileStores + "MAIN").any { name == it || name == "$it.crc" }
}
