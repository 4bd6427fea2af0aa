/*
 * Keeps an on/off switch in private shared preferences, schedules or cancels a periodic
 * JobScheduler job to match it, and from that job fetches the latest release and posts one update
 * notification. toggle flips the switch, may ask for the notification permission, then calls
 * synchronize so the job follows the new setting. CheckJob runs check on an IO coroutine and
 * reports itself finished whether check returned or threw. check stores every fetch result, then
 * compares the release's versionCode with the stored "notified" value, so each version is
 * announced at most once.
 */
package com.belvetec.ang.util

import android.Manifest
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import com.belvetec.ang.enums.NotificationChannelType
import com.belvetec.ang.ui.CosmosUpdateActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** One notification for each new version, from a background check about every 6 hours. */
object CosmosUpdateNotifications {
    /**
     * schedule, getPendingJob and cancel all use this id.
     */
    private const val JOB_ID = 0x5c000001
    private const val PERMISSION_REQUEST = 41

    private fun prefs(c: Context) = c.getSharedPreferences("cosmos_update_notifications", Context.MODE_PRIVATE)

    fun enabled(c: Context) = prefs(c).getBoolean("enabled", true)

    fun permitted(c: Context) = NotificationManagerCompat.from(c).areNotificationsEnabled()

    /** Switches the notifications from the settings dialog; turning them on asks for permission. */
    fun toggle(c: Context, dialog: DialogInterface?, which: Int) {
        // The switch counts as on only when both the preference and the system permission allow
        // it. Example: enabled=true and permitted=false gives on=true, so the tap asks for
        // permission instead of turning it off.
        val on = !(enabled(c) && permitted(c))
        prefs(c).edit().putBoolean("enabled", on).apply()
        // Only an Activity can show the permission dialog; from any other context the preference
        // is stored but nothing is asked.
        if (on && !permitted(c) && c is Activity) requestPermission(c)
        synchronize(c)
    }

    /** The one-time prompt allowance: true only the first time it is asked. */
    fun claimPermissionPrompt(activity: Activity): Boolean {
        // The flag stays set until the app's preferences are cleared, so later calls return false.
        if (prefs(activity).getBoolean("prompt_claimed", false)) return false
        prefs(activity).edit().putBoolean("prompt_claimed", true).apply()
        return true
    }

    fun requestPermission(activity: Activity) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST)
        }
    }

    /** Schedules the background check while enabled, and cancels it otherwise. */
    fun synchronize(c: Context) {
        // Without a JobScheduler nothing is scheduled or cancelled.
        val scheduler = c.getSystemService(JobScheduler::class.java) ?: return
        if (!enabled(c)) return scheduler.cancel(JOB_ID)
        // A job already pending is left as it is, so repeated calls do not restart its period.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(c, CheckJob::class.java))
                .setPeriodic(CosmosAppUpdate.INTERVAL)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
        )
    }

    /** Checks for a release and notifies once about a version that is new to this device. */
    suspend fun check(c: Context) {
        val release = CosmosAppUpdate.fetch()
        // The result is stored with the current time even when it is null, before any check below.
        CosmosAppUpdate.store(c, release, System.currentTimeMillis())
        val (code, name) = CosmosAppUpdate.installed(c)
        if (release == null || !release.available(code, installedVersion = name) || !enabled(c) || !permitted(c)) return
        // Example: notified=120 with versionCode 120 returns here; a release 121 passes and
        // records 121. The default 0 lets the first newer release through.
        if (prefs(c).getLong("notified", 0L) >= release.versionCode) return
        prefs(c).edit().putLong("notified", release.versionCode).apply()
        NotificationHelper.showNotification(
            c, NotificationChannelType.UPDATES, "Доступна версия Cosmos ${release.versionName}",
            "Нажмите, чтобы посмотреть изменения и скачать обновление.",
            Intent(c, CosmosUpdateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    class CheckJob : JobService() {
        private var work: Job? = null

        override fun onStartJob(params: JobParameters): Boolean {
            work = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                // runCatching swallows any failure of check, so jobFinished is always reached;
                // false asks for no retry of this run.
                runCatching { check(applicationContext) }
                jobFinished(params, false)
            }
            // true tells the system the work goes on in the coroutine until jobFinished is called.
            return true
        }

        override fun onStopJob(params: JobParameters): Boolean {
            work?.cancel()
            // true asks the system to reschedule the stopped job.
            return true
        }
    }
}
