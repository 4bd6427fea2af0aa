package com.belvetec.ang.ui

import com.belvetec.ang.core.CoreServiceManager

/**
 * Keeps a user-initiated VPN transition isolated from unrelated service events.
 */
internal class CosmosConnectionTransition(
    phaseName: String? = null,
    baseline: Int = 0,
    deadline: Long = 0L,
) {
    enum class Phase {
        IDLE,

        /** Waiting for the user to grant permission. */
        PERMISSION,

        /** A service start command is in flight. */
        STARTING,

        /** A service stop command is in flight. */
        STOPPING,
    }

    /**
     * A null or unknown phaseName restores IDLE rather than failing.
     */
    var phase: Phase = Phase.entries.firstOrNull { it.name == phaseName } ?: Phase.IDLE
        private set
    var baselineCounter = baseline
        private set
    var deadlineMs = deadline
        private set

    val busy: Boolean
        get() = phase != Phase.IDLE

    val waitingForService: Boolean
        get() = phase == Phase.STARTING || phase == Phase.STOPPING

    fun permission() {
        phase = Phase.PERMISSION
        // A permission wait has no deadline, so it never expires.
        deadlineMs = 0L
    }

    fun start(counter: Int, now: Long) = begin(Phase.STARTING, counter, now)

    fun stop(counter: Int, now: Long) = begin(Phase.STOPPING, counter, now)

    private fun begin(next: Phase, counter: Int, now: Long) {
        phase = next
        baselineCounter = counter
        // With now 1_000 the deadline is 13_000, and expire(13_000) already clears.
        deadlineMs = now + TIMEOUT_MS
    }

    /** Returns true only when the event completes the current transition. */
    fun observe(counter: Int, event: Int): Boolean {
        // Only events newer than the counter captured at start or stop count. With baseline 5,
        // counter 5 is ignored and 6 may complete.
        if (!waitingForService || counter <= baselineCounter) return false
        // Event codes are the service's state message identifiers.
        val accepted = if (event == CoreServiceManager.MSG_STATE_START_FAILURE) {
            // A failed start completes both a start and a stop.
            true
        } else when (phase) {
            Phase.STARTING -> event == CoreServiceManager.MSG_STATE_START_SUCCESS ||
                event == CoreServiceManager.MSG_STATE_RUNNING
            Phase.STOPPING -> event == CoreServiceManager.MSG_STATE_STOP_SUCCESS ||
                event == CoreServiceManager.MSG_STATE_NOT_RUNNING
            else -> false
        }
        if (accepted) clear()
        return accepted
    }

    /** Milliseconds left in the current service transition, or null if none. */
    fun remaining(now: Long): Long? =
        if (waitingForService) (deadlineMs - now).coerceIn(0L, TIMEOUT_MS) else null

    /** Clears an expired transition and returns whether it expired. */
    fun expire(now: Long): Boolean {
        if (!waitingForService || now < deadlineMs) return false
        clear()
        return true
    }

    fun clear() {
        phase = Phase.IDLE
        deadlineMs = 0L
    }

    companion object {
        private const val TIMEOUT_MS = 12_000L
    }
}
