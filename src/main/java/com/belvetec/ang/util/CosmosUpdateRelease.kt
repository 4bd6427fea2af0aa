/*
 * Describes one downloadable release and decides whether to offer it over the installed build,
 * checking version code and device SDK first, then three-part version names when both sides parse.
 */
package com.belvetec.ang.util

import android.os.Build

data class CosmosUpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val apkUrl: String,
    val sha256: String,
    val notes: List<String>,
) {
    fun available(installedCode: Long, sdk: Int = Build.VERSION.SDK_INT, installedVersion: String? = null): Boolean {
        if (versionCode <= installedCode || minSdk > sdk) {
            return false
        }

        // Parts that are not numbers are dropped, and the installed name counts only if exactly
        // three numeric parts remain.
        val installedParts = installedVersion
            ?.split('.')
            ?.mapNotNull { it.toIntOrNull() }
            ?.takeIf { it.size == 3 }

        if (installedParts == null) {
            return true
        }

        val releaseParts = versionName
            .split('.')
            .mapNotNull { it.toIntOrNull() }

        if (releaseParts.size != 3) {
            return true
        }

        // The first differing part decides: release 1.4.0 against installed 1.3.9 differs at 4
        // versus 3, giving true, while equal names give false.
        return releaseParts.zip(installedParts)
            .firstOrNull { it.first != it.second }
            ?.let { it.first > it.second } == true
    }
}
