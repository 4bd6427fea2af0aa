package com.belvetec.ang.util

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import com.belvetec.ang.enums.NotificationChannelType
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Expiry reminders: 3 days before and in the last day, once per term, after the expiry is checked
 * again online. CosmosReminderJob runs the check a few times a day.
 */
object CosmosSubscriptionReminders {
    private const val JOB_ID = 0x5c000002
    private const val INTERVAL = 6L * 60 * 60 * 1000

    private fun prefs(c: Context) = c.getSharedPreferences("cosmos_reminders", Context.MODE_PRIVATE)

    fun enabled(c: Context) = prefs(c).getBoolean("enabled", true)

    fun toggle(c: Context, dialog: DialogInterface?, which: Int) {
        val on = !enabled(c)
        prefs(c).edit().putBoolean("enabled", on).apply()
        if (on && !CosmosUpdateNotifications.permitted(c) && c is Activity) CosmosUpdateNotifications.requestPermission(c)
        synchronize(c)
    }

    /** Schedules the reminder check while enabled and a subscription is chosen, and cancels it otherwise. */
    fun synchronize(c: Context) {
        val scheduler = c.getSystemService(JobScheduler::class.java) ?: return
        if (!enabled(c) || activeSubscription() == null) return scheduler.cancel(JOB_ID)
        if (scheduler.getPendingJob(JOB_ID) != null) return
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(c, CosmosReminderJob::class.java))
                .setPeriodic(INTERVAL)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
        )
    }

    private fun activeSubscription() = MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB)
        ?.takeIf(String::isNotBlank)?.let { id -> MmkvManager.decodeSubscription(id)?.let { id to it } }

    /** Reads the current expiry from the service; without an answer nothing is sent this time. */
    suspend fun check(c: Context) {
        if (!enabled(c)) return
        val (id, subscription) = activeSubscription() ?: return
        val auth = CosmosPaymentAuth.forSubscription(CosmosAccountStore.token(), subscription.url) ?: return
        val devices = withContext(Dispatchers.IO) { CosmosDevicesApi.load(auth) }
        val expiry = devices.access?.expireSeconds ?: subscription.cosmosExpireSeconds ?: return
        val stage = CosmosReminderPolicy.stage(expiry, System.currentTimeMillis() / 1000)
        val key = "stage:" + CosmosReminderPolicy.key(id, expiry)
        if (!CosmosReminderPolicy.shouldNotify(stage, prefs(c).getString(key, null))) return
        prefs(c).edit().putString(key, stage).apply()
        val launch = c.packageManager.getLaunchIntentForPackage(c.packageName) ?: return
        NotificationHelper.showNotification(
            c, NotificationChannelType.REMINDERS,
            if (stage == "last_day") "Подписка Cosmos заканчивается сегодня" else "Подписка Cosmos закончится через 3 дня",
            "${CosmosSubscriptionExpiry.describe(expiry)}. Продлите её в приложении, чтобы подключение не прерывалось.",
            launch,
        )
    }
}
