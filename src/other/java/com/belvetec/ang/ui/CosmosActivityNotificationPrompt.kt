package com.belvetec.ang.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.belvetec.ang.util.CosmosUpdateNotifications

private class CosmosActivityNotificationPrompt(
    private val activity: CosmosActivity
) : () -> Unit {
    override fun invoke() {
        val notifications = CosmosUpdateNotifications
        // The notification runtime permission exists only from Android 13. claimPermissionPrompt
        // comes last, so short-circuiting calls it only when every other check passes and a claim
        // is never spent on a dialog that is not shown.
        val shouldAsk = !activity.isFinishing && !activity.loginOpening && !activity.awaitingVpnPermission &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED &&
            notifications.claimPermissionPrompt(activity)
        if (shouldAsk) {
            AlertDialog.Builder(activity)
                .setTitle("Сообщать о новых версиях Cosmos?")
                .setMessage("Пришлём одно уведомление о новой версии. По нажатию можно посмотреть изменения и скачать обновление.")
                .setPositiveButton("Разрешить", CosmosActivityNotificationPermissionListener(activity, notifications))
                .setNegativeButton("Позже", null)
                .show()
        }
    }
}
