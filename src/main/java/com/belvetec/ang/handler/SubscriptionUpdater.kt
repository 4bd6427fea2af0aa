/*
 * Keeps one JobScheduler job per subscription in line with its stored auto-update settings, and
 * runs the update when the job fires. syncOne schedules a periodic job for an enabled subscription
 * that has auto-update and a positive interval, and cancels the job otherwise. sync applies this
 * to every stored subscription. The job id comes from the subscription id, so scheduling again
 * replaces the earlier job, and UpdateJob reads the id back from the job's extras.
 */
package com.belvetec.ang.handler

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.entities.SubscriptionCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Each subscription's auto-update: a periodic job on its chosen interval (60, 360 or 1440 min). */
object SubscriptionUpdater {
    private const val EXTRA_SUB_ID = "subscription_id"
    private const val JOB_BASE = 0x5b000000

    private fun scheduler() = AngApplication.application.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    /**
     * ORs the low 24 bits of the id's hash into JOB_BASE; the same subscription id always gives
     * the same job id.
     */
    private fun jobId(subId: String) = JOB_BASE or (subId.hashCode() and 0xffffff)

    /** Schedules every subscription that has auto-update on, and cancels the others. */
    fun sync() {
        MmkvManager.decodeSubscriptions().forEach { syncOne(subId = it.guid) }
    }

    fun syncOne(subId: String) {
        val item = MmkvManager.decodeSubscription(subId)
        if (item == null || !item.autoUpdate || item.updateInterval <= 0 || !item.enabled) {
            cancelOne(subId = subId)
            return
        }
        val app = AngApplication.application
        // The interval is in minutes, so 360 becomes 21,600,000 ms. The job is not persisted and
        // does not survive a reboot.
        val job = JobInfo.Builder(jobId(subId), ComponentName(app, UpdateJob::class.java))
            .setPeriodic(item.updateInterval * 60_000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(false)
            .setExtras(PersistableBundle().apply { putString(EXTRA_SUB_ID, subId) })
            .build()
        scheduler().schedule(job)
    }

    fun cancelOne(subId: String) {
        scheduler().cancel(jobId(subId))
    }

    class UpdateJob : JobService() {
        private var work: Job? = null

        override fun onStartJob(params: JobParameters): Boolean {
            val subId = params.extras.getString(EXTRA_SUB_ID).orEmpty()
            work = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                // force is false, so a subscription disabled after scheduling is skipped.
                MmkvManager.decodeSubscription(subId)?.let { AngConfigManager.updateConfigViaSub(SubscriptionCache(subId, it), false) }
                // Reports completion without asking for a reschedule.
                jobFinished(params, false)
            }
            // true tells JobScheduler that the work goes on in the coroutine until jobFinished.
            return true
        }

        override fun onStopJob(params: JobParameters): Boolean {
            // Cancels the coroutine and returns true so the system retries the job later.
            work?.cancel()
            return true
        }
    }
}
