package com.belvetec.ang.ui

import android.content.DialogInterface
import com.belvetec.ang.enums.PermissionType
import com.belvetec.ang.util.CosmosUpdateNotifications

private class CosmosActivityNotificationPermissionListener(
    private val activity: CosmosActivity,
    private val notifications: CosmosUpdateNotifications
) : DialogInterface.OnClickListener {
    /**
     * Hands synchronization to the permission check as its callback instead of running it
     * directly.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.checkAndRequestPermission(
            PermissionType.POST_NOTIFICATIONS,
            CosmosActivitySynchronizeNotifications(notifications, activity)
        )
    }
}
