/*
 * Runs one probe per start call on a single-thread executor and returns a function that cancels
 * it. A gate lock around the cancelled flag means completed is never called after cancellation,
 * whether the task runs, is rejected or is still queued.
 */
package com.belvetec.ang.util

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Bounded, cancelable recovery probe. */
class CosmosRecoveryProbeWorker(
    private val executor: ThreadPoolExecutor,
    private val measure: (Boolean) -> Long,
) {
    fun start(attempt: Int, completed: (Boolean) -> Unit): () -> Unit {
        val gate = Any()
        var cancelled = false
        val task = FutureTask {
            if (synchronized(gate) { !cancelled }) {
                val success = try {
                    // Odd attempts pass true to measure. A non-negative result counts as success,
                    // and any exception counts as failure.
                    measure(attempt % 2 != 0) >= 0
                } catch (_: Exception) {
                    false
                }
                synchronized(gate) { if (!cancelled) completed(success) }
            }
        }
        try {
            executor.execute(task)
        } catch (_: RejectedExecutionException) {
            // On rejection, for example when the single queue slot is already taken, failure is
            // reported at once on the caller's thread.
            synchronized(gate) { if (!cancelled) completed(false) }
        }
        return {
            synchronized(gate) { cancelled = true }
            task.cancel(false)
            executor.remove(task)
        }
    }

    companion object {
        fun executor() = ThreadPoolExecutor(
            1,
            1,
            30L,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(1),
            ThreadFactory { Thread(it, "CosmosRecoveryProbe").apply { isDaemon = true } },
        ).apply { allowCoreThreadTimeOut(true) }
    }
}
