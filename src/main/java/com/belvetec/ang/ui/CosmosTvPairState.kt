/*
 * Runs the TV side of pairing with a phone: it creates a session for a locally generated secret,
 * polls it, and publishes each step to report for the UI to observe. resume starts one polling
 * coroutine and pause stops it; newCode rotates the secret and restarts the coroutine. Once the
 * session is approved, beginImport and importFailed guard the import of the subscription URL, and
 * acknowledge or abandon end the flow for good by setting finished. The coroutine reads and writes
 * session, untilElapsed, generation, importing and finished. A change to generation makes any
 * older coroutine stop before it touches report.
 */
package com.belvetec.ang.ui

import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.util.CosmosAuthException
import com.belvetec.ang.util.CosmosTvPairApi
import com.belvetec.ang.util.CosmosTvPairSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class CosmosTvPairState : ViewModel() {
    /**
     * Each state change either replaces this value or copies it with new fields.
     */
    val report = MutableLiveData(CosmosTvPairReport())

    private var secret = CosmosTvPairApi.secret()
    private var session: CosmosTvPairSession? = null
    /**
     * The code's deadline on the elapsedRealtime clock, in milliseconds; it is set only when the
     * session is first created.
     */
    private var untilElapsed = 0L
    private var loop: Job? = null
    /**
     * newCode and abandon increment this; a loop that captured an older value stops, so a late
     * response from a rotated code is discarded.
     */
    private var generation = 0
    private var importing = false
    private var finished = false
    var closedByUser = false
        private set
    private var attemptedImport = false
    /**
     * These are replaceable hooks; clock is monotonic milliseconds and wall is epoch seconds, and
     * the two are combined only to turn the server's expiresAt into a local deadline.
     */
    internal var clock: () -> Long = { SystemClock.elapsedRealtime() }
    internal var wall: () -> Long = { System.currentTimeMillis() / 1000 }
    internal var start: suspend (String) -> CosmosTvPairSession = { CosmosTvPairApi.start(it, "Android TV · ${Build.MODEL}") }
    internal var poll: suspend (String) -> CosmosTvPairSession = { CosmosTvPairApi.poll(it) }
    internal var cancelSession: suspend (String) -> Unit = { CosmosTvPairApi.cancel(it) }
    internal var ack: suspend (String) -> Unit = { CosmosTvPairApi.ack(it) }

    fun resume() {
        // Only one loop runs at a time, and nothing restarts it once an import is underway or the
        // flow is finished.
        if (loop?.isActive == true) return
        if (finished || importing) return
        val serial = generation
        // The loop keeps the secret it started with, even after newCode replaces the field.
        val current = secret
        loop = viewModelScope.launch {
            var nextPoll = 0L
            var waitMs = 5000L
            // The loop ticks every second; it polls when nextPoll is due and otherwise only
            // refreshes the countdown.
            while (isActive && serial == generation && !finished && !importing) {
                val active = session
                if (active != null && untilElapsed <= clock()) {
                    session = null
                    report.value = CosmosTvPairReport(
                        message = "Срок кода истёк. Нажмите «Новый код».",
                        expired = true,
                    )
                    break
                }
                // nextPoll starts at 0, so the first tick sends a request immediately.
                if (clock() >= nextPoll) {
                    try {
                        waitMs = 5000
                        val next =
                            if (active == null) {
                                start(current)
                            } else {
                                poll(current)
                            }
                        // If pause ran during the request, this throws instead of writing a stale
                        // report.
                        ensureActive()
                        if (serial != generation) break
                        if (next.status in EXPIRED_SESSION_STATUSES) {
                            session = null
                            report.value = CosmosTvPairReport(
                                message = "Код больше не действует. Получите новый код.",
                                expired = true,
                            )
                            break
                        }
                        // Freeze expiry from the first successful creation, so a
                        // later poll response cannot extend it.
                        if (active == null) {
                            val displayLifetime =
                                (next.expiresAt - wall()).coerceIn(0, 600)
                            untilElapsed =
                                clock() + displayLifetime * 1000
                        }
                        session = next
                        if (next.status == "approved" && next.subscriptionUrl != null) {
                            // The ack is left to acknowledge().
                            report.value = CosmosTvPairReport(
                                message = "Подписка подтверждена. Загружаем серверы…",
                                subscriptionUrl = next.subscriptionUrl,
                            )
                            break
                        }
                        report.value = CosmosTvPairReport(next.code, remaining(), "Ждём подтверждение на телефоне")
                        // waitMs was reset to 5000 at the top of the try, so a success after rate
                        // limiting returns to 5 s polling.
                        nextPoll = clock() + waitMs
                    } catch (ce: CancellationException) {
                        // Cancellation from pause must propagate, not be shown as a network error.
                        throw ce
                    } catch (error: Exception) {
                        if (serial != generation) break
                        val authError = error as? CosmosAuthException
                        val errorCode = authError?.errorCode
                        // These codes mean the code cannot recover, so the loop ends and the user
                        // must request a new one.
                        val expired =
                            errorCode in setOf(
                                "expired", "not_found", "already_claimed", "session_expired",
                                "subscription_expired", "subscription_unavailable",
                            )
                        // The next request waits 60 s, but the else branch below keeps the
                        // countdown ticking.
                        if (errorCode == "rate_limited") {
                            // Back off for a minute without freezing the visible timer.
                            waitMs = 60000
                        }
                        if (expired) session = null
                        report.value = CosmosTvPairReport(
                            if (expired) {
                                ""
                            } else {
                                // For recoverable errors the current code stays visible; it is
                                // blank if start never succeeded.
                                session?.code ?: ""
                            },
                            remaining(),
                            when (errorCode) {
                                "session_expired" ->
                                    "Подписка изменилась. Проверьте вход на телефоне и получите новый код."
                                else -> authError?.userMessage
                                    ?: "Не удалось проверить код. Проверим снова через несколько секунд."
                            },
                            expired,
                        )
                        if (expired) break
                        nextPoll = clock() + waitMs
                    }
                } else if (session != null) {
                    report.value = report.value?.copy(seconds = remaining())
                }
                delay(1000)
            }
        }
    }

    /**
     * Rounds up: 1500 ms left gives (1500+999)/1000 = 2 s, and a past deadline gives 0.
     */
    private fun remaining() =
        ((untilElapsed - clock() + 999) / 1000).coerceAtLeast(0)

    fun pause() {
        // This keeps session and deadline, so resume continues the same code.
        loop?.cancel()
        loop = null
    }

    fun newCode() {
        if (importing || finished) return
        // The old secret is kept so the server can cancel its session.
        val expired = secret
        pause()
        // Bumping generation before resume makes any in-flight result for the old secret be
        // dropped.
        generation += 1
        secret = CosmosTvPairApi.secret()
        session = null
        untilElapsed = 0
        attemptedImport = false
        report.value = CosmosTvPairReport()
        // Cancellation runs separately so the new code's loop does not wait for it.
        viewModelScope.launch {
            // Best-effort: old code is unusable locally even if cancellation fails.
            try {
                cancelSession(expired)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
            }
        }
        resume()
    }

    /**
     * This returns the approved URL once; retry allows another attempt after importFailed. Setting
     * importing stops and blocks polling.
     */
    fun beginImport(retry: Boolean = false): String? {
        if (importing || finished || (attemptedImport && !retry)) return null
        val url = report.value?.subscriptionUrl ?: return null
        attemptedImport = true
        importing = true
        pause()
        return url
    }

    /**
     * Clearing importing lets beginImport(retry = true) run again; the copy keeps subscriptionUrl.
     */
    fun importFailed(message: String) {
        importing = false
        report.value = report.value?.copy(
            message = message.ifBlank {
                "Не удалось загрузить серверы. Проверьте интернет и повторите вход."
            },
        )
    }

    /**
     * This ends the flow permanently and bumps generation so no running loop writes afterward; the
     * server cancel gets at most 2 s.
     */
    suspend fun abandon() {
        pause()
        generation += 1
        finished = true
        closedByUser = true
        session = null
        report.value = CosmosTvPairReport(message = "Подключение отменено")
        val current = secret
        try {
            withTimeout(2000) { cancelSession(current) }
        } catch (ce: CancellationException) {
            // A timeout is itself a CancellationException, so it is singled out and ignored, while
            // a real cancellation still propagates.
            if (ce is TimeoutCancellationException) return
            throw ce
        } catch (e: Exception) {
        }
    }

    suspend fun acknowledge() {
        // A second call, or a call after abandon, does nothing, so the server receives at most one
        // ack.
        if (finished) return
        pause()
        finished = true
        session = null
        report.value = CosmosTvPairReport(message = "Телевизор подключён")
        try {
            withTimeout(5000) { ack(secret) }
        } catch (ce: CancellationException) {
            if (ce is TimeoutCancellationException) return
            throw ce
        } catch (e: Exception) {
            // Acknowledgement is best-effort.
        }
    }

    companion object {
        /**
         * Poll statuses that end the loop and mark the code as unusable.
         */
        private val EXPIRED_SESSION_STATUSES =
            setOf(
                "expired", "canceled", "cancelled", "completed",
            )
    }
}
