/*
 * Builds and posts notifications with one slot per channel: the id is NOTIFICATION_BASE_ID plus
 * the channel's ordinal, so startForeground, updateNotification and showNotification on the same
 * channel replace each other's notification. Each posting call first goes through ensureChannel,
 * which creates the channel on API 26 and later and returns the NotificationManager. build makes
 * the ongoing, alert-once status notification used by the foreground service and its updates,
 * while showNotification builds a separate dismissible one with a tap action.
 */
package com.belvetec.ang.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.belvetec.ang.R
import com.belvetec.ang.enums.NotificationChannelType

object NotificationHelper {
    /**
     * Example: a channel with ordinal 2 posts under id 3102.
     */
    private const val NOTIFICATION_BASE_ID = 3100

    /**
     * Ongoing and alert-once, so the user cannot swipe it away and repeated updates change the
     * text without alerting again.
     */
    private fun build(context: Context, channel: NotificationChannelType, title: String, text: String) =
        NotificationCompat.Builder(context, channel.id)
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()

    private fun ensureChannel(context: Context, channel: NotificationChannelType): NotificationManager {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not make a second channel, so
            // calling this before every post is harmless.
            manager.createNotificationChannel(NotificationChannel(channel.id, channel.title, NotificationManager.IMPORTANCE_LOW))
        }
        return manager
    }

    fun startForeground(service: Service, channel: NotificationChannelType, title: String, text: String) {
        ensureChannel(service, channel)
        service.startForeground(NOTIFICATION_BASE_ID + channel.ordinal, build(service, channel, title, text))
    }

    fun updateNotification(channel: NotificationChannelType, context: Context, text: String) {
        // The title is always the app name on this path.
        ensureChannel(context, channel).notify(
            NOTIFICATION_BASE_ID + channel.ordinal,
            build(context, channel, context.getString(R.string.app_name), text)
        )
    }

    /** A notification the user can dismiss; tapping it starts [intent]. */
    fun showNotification(context: Context, channel: NotificationChannelType, title: String, text: String, intent: Intent) {
        // The channel ordinal is the request code, and FLAG_UPDATE_CURRENT replaces the extras of
        // a matching earlier pending intent, so the latest intent's extras win.
        val open = PendingIntent.getActivity(context, channel.ordinal, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, channel.id)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Uses the same id as the channel's other notifications, so it replaces one already posted
        // on that channel.
        ensureChannel(context, channel).notify(NOTIFICATION_BASE_ID + channel.ordinal, notification)
    }

    fun stopForeground(service: Service) {
        // STOP_FOREGROUND_REMOVE also removes the foreground notification.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }
}
