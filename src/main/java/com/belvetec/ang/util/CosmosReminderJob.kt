/*
 * Runs the subscription reminder check as a JobService on the main dispatcher. Returning true
 * keeps the job open until jobFinished is called in finally. That call is skipped once onStopJob
 * or onDestroy has cancelled the coroutine, and onStopJob's false means a stopped job is not
 * rescheduled.
 */
package com.belvetec.ang.util

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CosmosReminderJob : JobService() {
    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        work = CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            try {
                CosmosSubscriptionReminders.check(applicationContext)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Reminder check failures are ignored; the job is not rescheduled.
            } finally { if (isActive) jobFinished(params, false) }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel()
        work = null
        return false
    }

    override fun onDestroy() {
        work?.cancel()
        super.onDestroy()
    }
}
