/*
 * Sends each start call to one shared worker, built on first use, that measures delay with
 * CoreServiceManager.measureRunningDelay.
 */
package com.belvetec.ang.util

import com.belvetec.ang.core.CoreServiceManager

object CosmosTunnelRecoveryProbe {
    private val worker: CosmosRecoveryProbeWorker by lazy { CosmosRecoveryProbeWorker(CosmosRecoveryProbeWorker.executor(), CoreServiceManager::measureRunningDelay) }

    fun start(attempt: Int, completed: (Boolean) -> Unit): () -> Unit = worker.start(attempt, completed)
}
