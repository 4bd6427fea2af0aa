/*
 * Immutable snapshot of an update check: the installed build, the fetched release and status
 * flags.
 */
package com.belvetec.ang.ui

import android.os.Build
import com.belvetec.ang.util.CosmosUpdateRelease

data class CosmosUpdateReport(
    val installedVersion: String,
    val installedCode: Long,
    val release: CosmosUpdateRelease? = null,
    val busy: Boolean = false,
    val error: Boolean = false,
    val checkedAt: Long = 0L,
    val sdk: Int = Build.VERSION.SDK_INT,
) {
    /**
     * False when no release is loaded; otherwise the release decides.
     */
    val available: Boolean
        get() = release?.available(installedCode, sdk, installedVersion) == true
    /**
     * Needs both a release and a positive timestamp.
     */
    val checked: Boolean
        get() = release != null && checkedAt > 0L
}
