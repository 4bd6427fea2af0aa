/*
 * Tracks one network and drives a status string through disabled, offline, recovering, restored
 * and failed. Network events and the enabled flag start or cancel a recovery cycle. A cycle runs
 * up to four probes, each after a scheduled delay. Every scheduled or probe callback carries the
 * generation and attempt it was made for and is dropped if either has moved on. proofEpoch changes
 * on each relevant event, so an outside check confirms restoration only if nothing changed in
 * between.
 */
package com.belvetec.ang.util

/**
 * schedule and probe return a canceller that invalidate calls; emit receives each status change.
 */
class CosmosNetworkRecovery(
    private val schedule: (Long, () -> Unit) -> (() -> Unit),
    private val probe: (Int, (Boolean) -> Unit) -> (() -> Unit),
    private val emit: (String) -> Unit
) {
    private var active = false; private var enabled = true; private var network: String? = null
    private var validation: Boolean? = null; private var generation = 0L; private var attempt = 0
    private var proofEpoch = 0L
    private var cancellation: (() -> Unit)? = null
    var status = "disabled"; private set

    @Synchronized fun start(enabled: Boolean) {
        proofEpoch++; invalidate(); active = true; this.enabled = enabled; network = null; validation = null
        publish(if (enabled) "offline" else "disabled")
    }

    @Synchronized fun setEnabled(value: Boolean) {
        if (enabled == value) return
        proofEpoch++
        enabled = value; invalidate(); if (!active) return
        if (!value) publish("disabled")
        else if (network == null) publish("offline") else beginCycle()
    }

    @Synchronized fun available(id: String) {
        if (!active || network == id) return
        proofEpoch++; network = id; validation = null; if (enabled) beginCycle()
    }

    @Synchronized fun capabilities(id: String, validated: Boolean) {
        if (!active || network != id) return
        val previous = validation; validation = validated
        if (previous != null && previous != validated) proofEpoch++
        if (enabled && previous != null && previous != validated && status != "recovering") beginCycle()
    }

    @Synchronized fun lost(id: String) {
        if (!active || network != id) return
        proofEpoch++; network = null; validation = null; invalidate()
        if (enabled) publish("offline")
    }

    @Synchronized fun stop() {
        proofEpoch++; active = false; network = null; validation = null; invalidate(); status = "disabled"
    }

    @Synchronized fun captureCheck() = if (!active || !enabled || network == null) null else proofEpoch
    @Synchronized fun confirmCheck(token: Long?, successful: Boolean) {
        if (successful && token != null && token == captureCheck()) { invalidate(); publish("restored") }
    }

    /**
     * Resets the attempt count and cancels any pending callback before queuing attempt 0 under the
     * new generation.
     */
    private fun beginCycle() { invalidate(); attempt = 0; publish("recovering"); queueAttempt(generation) }

    private fun queueAttempt(expected: Long) {
        val expectedAttempt = attempt
        cancellation = schedule(DELAYS[expectedAttempt]) { startAttempt(expected, expectedAttempt) }
    }

    @Synchronized private fun startAttempt(expected: Long, expectedAttempt: Int) {
        if (!current(expected, expectedAttempt)) return
        cancellation = null
        // A probe may call back before it returns and advance attempt; then current fails and the
        // returned canceller is invoked at once.
        val nextCancellation = try {
            probe(expectedAttempt) { complete(expected, expectedAttempt, it) }
        } catch (_: Exception) { complete(expected, expectedAttempt, false); return }
        if (current(expected, expectedAttempt)) cancellation = nextCancellation else nextCancellation()
    }

    @Synchronized private fun complete(expected: Long, expectedAttempt: Int, success: Boolean) {
        if (!current(expected, expectedAttempt)) return
        // Success or the fourth failure bumps generation, so late callbacks are ignored. Four
        // failures wait 800 + 1500 + 3000 + 6000 = 11300 schedule units in total before "failed"
        // is published.
        cancellation = null; attempt++
        if (success) { generation++; publish("restored") }
        else if (attempt >= DELAYS.size) { generation++; publish("failed") }
        else queueAttempt(expected)
    }

    private fun current(expected: Long, expectedAttempt: Int) =
        active && enabled && network != null && generation == expected && attempt == expectedAttempt
    /**
     * Raising generation makes every outstanding callback stale, even if the canceller does not
     * stop it.
     */
    private fun invalidate() { generation++; cancellation?.invoke(); cancellation = null }
    /**
     * A repeated status is not emitted again.
     */
    private fun publish(value: String) { if (status != value) { status = value; emit(value) } }

    private companion object {
        val DELAYS = longArrayOf(800, 1500, 3000, 6000)
    }
}
