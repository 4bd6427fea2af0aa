/*
 * Runs one delay measurement per server GUID on a pool of PARALLELISM threads and reports to the
 * callback from those pool threads. Each task sends a Result, then a Progress event with the count
 * still left. The task that brings the count to zero also sends Finish. Call start once per
 * instance; cancel stops queued and running work.
 */
package com.belvetec.ang.service

import android.content.Context
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.RealPingEvent
import cosmos.core.ProxyCore
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Measures the delay of each server through the core, a few at a time. */
class RealPingWorkerService(
    context: Context,
    private val serverGuids: List<String>,
    private val callback: (RealPingEvent) -> Unit,
) {
    private val executor = Executors.newFixedThreadPool(PARALLELISM)

    @Volatile
    private var cancelled = false

    fun start() {
        val left = AtomicInteger(serverGuids.size)
        serverGuids.forEach { guid ->
            executor.execute {
                if (cancelled) return@execute
                // A measurement that throws is reported as a delay of -1.
                val delay = runCatching { ProxyCore.measureOutboundDelay(CoreServiceManager.coreConfig(guid)) }.getOrDefault(-1L)
                // A task that stops on the cancel flag never decrements left, so a cancelled run
                // can end without sending Finish.
                if (cancelled) return@execute
                callback(RealPingEvent.Result(guid, delay))
                val remaining = left.decrementAndGet()
                callback(RealPingEvent.Progress(remaining.toString()))
                if (remaining == 0) callback(RealPingEvent.Finish("0"))
            }
        }
        // shutdown still runs the tasks already queued but refuses new ones, so a second start on
        // the same instance cannot submit work.
        executor.shutdown()
    }

    fun cancel() {
        cancelled = true
        executor.shutdownNow()
    }

    companion object {
        const val PARALLELISM = 4
    }
}
