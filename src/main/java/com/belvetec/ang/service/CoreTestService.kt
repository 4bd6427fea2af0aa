/*
 * Measures real-ping delay for a set of servers in a foreground service and reports progress,
 * per-server results and completion to the UI. onStartCommand reads a TestServiceMessage and
 * either starts a measurement or cancels one. A start cancels earlier workers, resolves the server
 * GUIDs and launches one RealPingWorkerService whose events are posted to the main thread.
 * handleWorkerEvent stores each delay, forwards messages and stops the service after the finish
 * event. activeWorkers decides which worker's events are still accepted.
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.dto.RealPingEvent
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.enums.NotificationChannelType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.NotificationHelper
import java.util.Collections

class CoreTestService : Service() {

    /**
     * Holds the workers whose events are still accepted; removing a worker makes its queued events
     * be ignored by the check in the callback.
     */
    private val activeWorkers = Collections.synchronizedList(mutableListOf<RealPingWorkerService>())
    /**
     * Worker events run on the main thread, so they are handled one at a time alongside the
     * lifecycle callbacks.
     */
    private val eventHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        CoreNativeManager.initCoreEnv(this)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        LogUtil.i(TAG, "CoreTestService is being destroyed, cancelling ${activeWorkers.size} active workers")
        // Cancel all active workers
        val workersToCancel = ArrayList(activeWorkers)
        // A snapshot is cleared before cancelling, so any event the cancelled workers still post
        // fails the activeWorkers check.
        activeWorkers.clear()
        workersToCancel.forEach { it.cancel() }
        // Drops already-posted worker events so none run after the service is destroyed.
        eventHandler.removeCallbacksAndMessages(null)
        NotificationHelper.stopForeground(this)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val request = intent?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializableExtra(INTENT_CONTENT, TestServiceMessage::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getSerializableExtra(INTENT_CONTENT) as? TestServiceMessage
            }
        }
        // A missing or wrongly typed extra ends only this start request.
        if (request == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Keys other than EVENT_MEASURE and EVENT_CANCEL drop the foreground notification and end
        // this start.
        when (request.key) {
            EVENT_MEASURE -> handleMeasureStart(request, startId)

            EVENT_CANCEL -> {
                handleMeasureCancel()
            }

            else -> {
                NotificationHelper.stopForeground(this)
                stopSelf(startId)
            }
        }

        return START_NOT_STICKY
    }

    private fun handleMeasureStart(request: TestServiceMessage, startId: Int) {
        LogUtil.i(TAG, "CoreTestService starting worker   subscription ${request.subscriptionId}")
        // A new measurement replaces any running one, so at most one worker is active.
        val workersToCancel = ArrayList(activeWorkers)
        activeWorkers.clear()
        workersToCancel.forEach { it.cancel() }

        // The callback refers to the worker it is passed into, so the variable is declared before
        // it is assigned.
        lateinit var worker: RealPingWorkerService
        try {
            NotificationHelper.startForeground(
                this,
                NotificationChannelType.CORE_TEST,
                getString(R.string.app_name),
                getString(R.string.title_real_ping_all_server)
            )

            // An explicit GUID list wins, then the subscription, then all servers; for example, an
            // empty list and an empty subscriptionId measure every server.
            val guids = request.serverGuids.takeIf { it.isNotEmpty() }
                ?: if (request.subscriptionId.isNotEmpty()) {
                    MmkvManager.decodeServerList(request.subscriptionId)
                } else {
                    MmkvManager.decodeAllServerList()
                }

            // Status "-1" tells the UI there was nothing to measure.
            if (guids.isEmpty()) {
                MessageUtil.sendMsg2UI(this, MSG_MEASURE_FINISH, "-1", request.requestId)
                NotificationHelper.stopForeground(this)
                stopSelf(startId)
                return
            }

            // Events for this request carry its requestId and startId to the handler.
            worker = RealPingWorkerService(
                context = this,
                serverGuids = guids,
                callback = { event: RealPingEvent ->
                    eventHandler.post {
                        // Only process if worker is still active
                        if (activeWorkers.contains(worker)) {
                            handleWorkerEvent(event, request.requestId, startId) {
                                activeWorkers.remove(worker)
                            }
                        }
                    }
                }
            )
            activeWorkers.add(worker)
            worker.start()
        } catch (e: Exception) {
            // On any failure during setup, workers are cancelled and the UI gets finish status
            // "-2".
            val workersToCancel = ArrayList(activeWorkers)
            activeWorkers.clear()
            workersToCancel.forEach { it.cancel() }
            MessageUtil.sendMsg2UI(this, MSG_MEASURE_FINISH, "-2", request.requestId)
            NotificationHelper.stopForeground(this)
            stopSelf(startId)
        }
    }

    private fun handleWorkerEvent(
        event: RealPingEvent,
        requestId: String,
        startId: Int,
        onWorkerDone: () -> Unit,
    ) {
        when (event) {
            is RealPingEvent.Progress -> {
                // A failed notification update does not stop the progress message from reaching
                // the UI.
                runCatching {
                    NotificationHelper.updateNotification(
                        NotificationChannelType.CORE_TEST,
                        this,
                        getString(R.string.connection_runing_task_left, event.text)
                    )
                }
                MessageUtil.sendMsg2UI(this, MSG_MEASURE_PROGRESS, event.text, requestId)
            }

            is RealPingEvent.Result -> {
                // The delay is saved before the UI is told that this GUID has a result.
                MmkvManager.encodeServerTestDelayMillis(event.guid, event.delayMillis)
                MessageUtil.sendMsg2UI(this, MSG_MEASURE_SUCCESS, event.guid, requestId)
            }

            is RealPingEvent.Finish -> {
                MessageUtil.sendMsg2UI(this, MSG_MEASURE_FINISH, event.status, requestId)
                onWorkerDone()
                // The service stops only when no worker remains.
                if (activeWorkers.isEmpty()) {
                    NotificationHelper.stopForeground(this)
                    // stopSelf(startId) does nothing if a newer start command arrived since, so a
                    // later request keeps the service running.
                    stopSelf(startId)
                }
            }
        }
    }

    private fun handleMeasureCancel() {
        LogUtil.i(TAG, "CoreTestService received cancel message, cancelling ${activeWorkers.size} active workers")
        val workersToCancel = ArrayList(activeWorkers)
        activeWorkers.clear()
        workersToCancel.forEach { it.cancel() }
        NotificationHelper.stopForeground(this)
        // Unlike the startId form, this stops the service whatever start commands came in.
        stopSelf()
    }

    companion object {
        private const val TAG = "site.procosmos.android"
        const val INTENT_CONTENT = "content"
        const val EVENT_CANCEL = 71
        const val EVENT_MEASURE = 7
        const val MSG_MEASURE_SUCCESS = 72
        private const val MSG_MEASURE_PROGRESS = 73
        const val MSG_MEASURE_FINISH = 74
    }
}
