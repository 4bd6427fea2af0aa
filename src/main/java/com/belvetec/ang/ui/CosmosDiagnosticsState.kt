/*
 * Runs up to three suspend checks at once, plus a connection check reported from outside, and
 * exposes their combined state as one LiveData report. start cancels any earlier run, sets each
 * field to "checking" or "skipped", and bumps a generation counter. Each finished check writes
 * only if that counter still matches, so results from a cancelled or restarted run are dropped.
 * The connection result arrives through connectionFinished; if coreStarted has not been called
 * within 3 seconds, a timer fills it with a warning instead. publish recomputes running from
 * whether any field is still "checking".
 */
package com.belvetec.ang.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.util.CosmosDiagnosticResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Owns the result of one diagnostic run.
 * A monotonic generation makes late results from a cancelled or restarted run harmless.
 */
class CosmosDiagnosticsState : ViewModel() {
    val report = MutableLiveData(CosmosDiagnosticReport())
    var scope = ""
        private set
    var started = false
        private set
    var waitingForCore = false
        private set
    /** Error codes this run has reported, so later updates and a rotation send none again. */
    val reported = mutableSetOf<String>()

    private val checking = CosmosDiagnosticResult("checking", "Проверяем…")
    private var generation = 0L
    private var work: Job? = null
    private var coreWait: Job? = null

    fun start(
        owner: String,
        connected: Boolean,
        network: suspend () -> CosmosDiagnosticResult,
        subscription: suspend () -> CosmosDiagnosticResult,
        devices: (suspend () -> CosmosDiagnosticResult)? = null
    ) {
        cancel()
        scope = owner
        started = true
        // current captures this run's generation. Any later cancel or start increments the
        // counter, so every pending write from this run fails its check and is skipped.
        val current = ++generation
        waitingForCore = connected
        reported.clear()
        report.value = CosmosDiagnosticReport(
            internet = checking,
            subscription = checking,
            connection = if (connected) checking else CosmosDiagnosticResult(
                "skipped",
                "Cosmos отключён. Подключитесь к серверу и повторите диагностику."
            ),
            running = true,
            devices = if (devices != null) checking else CosmosDiagnosticResult(
                "skipped",
                "Не проверено"
            )
        )
        work = viewModelScope.launch {
            // supervisorScope keeps one failing child from cancelling its siblings. safe already
            // turns ordinary exceptions into a warning result.
            supervisorScope {
                launch {
                    val value = safe(network)
                    // report.value is read when this check completes, not when it starts, so
                    // fields written by checks that finished earlier are kept.
                    if (generation == current) publish(report.value!!.copy(internet = value))
                }
                launch {
                    val value = safe(subscription)
                    if (generation == current) publish(report.value!!.copy(subscription = value))
                }
                if (devices != null) {
                    launch {
                        val value = safe(devices)
                        if (generation == current) publish(report.value!!.copy(devices = value))
                    }
                }
            }
        }
        if (connected) {
            // Gives up on the connection check if the core does not report back in time.
            coreWait = viewModelScope.launch {
                delay(3_000)
                // waitingForCore is false once coreStarted has run, so the timeout warning only
                // appears if the core never reported in.
                if (generation == current && waitingForCore) {
                    connectionFinished(
                        CosmosDiagnosticResult(
                            "warning",
                            "Не удалось получить состояние подключения. Повторите проверку."
                        )
                    )
                }
            }
        }
    }

    fun coreStarted() {
        waitingForCore = false
        coreWait?.cancel()
    }

    fun connectionFinished(result: CosmosDiagnosticResult) {
        // Only the first result is applied while connection is still "checking". A later call,
        // after the timeout warning or after cancel marked it "skipped", changes nothing.
        if (report.value?.connection?.state != "checking") return
        coreStarted()
        publish(report.value!!.copy(connection = result))
    }

    private fun publish(next: CosmosDiagnosticReport) {
        // For example, if internet and subscription are done, devices is "skipped" and connection
        // is still "checking", running stays true until the connection result arrives.
        val running = listOf(next.internet, next.subscription, next.connection, next.devices)
            .any { it.state == "checking" }
        report.value = next.copy(running = running)
    }

    fun cancel() {
        // Incrementing generation makes every in-flight write from the current run fail its
        // generation check.
        generation++
        work?.cancel()
        coreWait?.cancel()
        waitingForCore = false
        val current = report.value ?: return
        report.value = current.copy(
            internet = stopped(current.internet),
            subscription = stopped(current.subscription),
            connection = stopped(current.connection),
            running = false,
            devices = stopped(current.devices)
        )
    }

    /**
     * Only fields still "checking" become "skipped"; results that already finished are kept.
     */
    private fun stopped(result: CosmosDiagnosticResult) =
        if (result.state == "checking")
            CosmosDiagnosticResult("skipped", "Проверка остановлена")
        else result

    private suspend fun safe(
        check: suspend () -> CosmosDiagnosticResult
    ) = try {
        check()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        CosmosDiagnosticResult(
            "warning",
            "Проверка недоступна. Повторите позже."
        )
    }
}
