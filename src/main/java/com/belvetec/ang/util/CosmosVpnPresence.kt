/*
 * Reports whether any of the app's core services is running, by matching class names from the
 * system's running-service list against a fixed set.
 */
package com.belvetec.ang.util

import android.app.ActivityManager
import android.content.Context
import com.belvetec.ang.AngApplication

object CosmosVpnPresence {
    private val vpnServices = setOf(
        "com.belvetec.ang.service.CoreVpnService",
        "com.belvetec.ang.service.CoreProxyOnlyService",
        "com.belvetec.ang.service.CoreRootService",
    )

    fun servicesActive(context: Context = AngApplication.application): Boolean {
        return activeServices(context).any { it in vpnServices }
    }

    /**
     * Broader than servicesActive, because the test service alone also makes this true.
     */
    fun profilesInUse(context: Context = AngApplication.application): Boolean {
        return activeServices(context).any { it in vpnServices || it == "com.belvetec.ang.service.CoreTestService" }
    }

    private fun activeServices(context: Context): List<String> {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for the whole list, and on newer Android versions only the caller's
        // own services are returned.
        return activityManager.getRunningServices(Int.MAX_VALUE).map { it.service.className }
    }
}
