package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosUpdateNotifications

private class CosmosActivitySynchronizeNotifications(
    private val notifications: CosmosUpdateNotifications,
    private val activity: CosmosActivity
) : () -> Unit {
    /**
     * Runs as the permission check's callback from the notification prompt.
     */
    override fun invoke() {
        notifications.synchronize(activity.applicationContext)
    }
}
