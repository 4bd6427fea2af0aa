/*
 * Holds a LiveData update report seeded with installed version data and reloaded from the
 * CosmosAppUpdate cache. check runs a remote config refresh on the IO dispatcher alongside the
 * release fetch, and checkWith gates it by busy state and schedule, then stores the result and
 * syncs notifications. The generation counter shared with cancel discards superseded checks.
 */
package com.belvetec.ang.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.util.CosmosAppUpdate
import com.belvetec.ang.util.CosmosRemoteConfig
import com.belvetec.ang.util.CosmosUpdateNotifications
import com.belvetec.ang.util.CosmosUpdateRelease
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class CosmosUpdateState(application: Application) : AndroidViewModel(application) {
    private val installed = CosmosAppUpdate.installed(application)

    val report = MutableLiveData(
        CosmosUpdateReport(installed.second, installed.first)
    )
    private var work: Job? = null

    // Bumped on every check and cancel so that results of superseded checks are dropped.
    var generation = 0L

    init {
        refreshCache()
    }

    /**
     * Does nothing while a check is busy, so cached values cannot overwrite the in-flight report.
     */
    fun refreshCache() {
        if (report.value?.busy == true) return
        val cached = CosmosAppUpdate.cache(getApplication())
        report.value = report.value!!.copy(
            release = cached.release,
            error = cached.failed,
            checkedAt = cached.checkedAt
        )
    }

    fun check(force: Boolean = false) {
        checkWith(force, System.currentTimeMillis()) {
            coroutineScope {
                val refresh = launch(Dispatchers.IO) {
                    CosmosRemoteConfig.refresh(getApplication(), force)
                }
                // If the config refresh throws, coroutineScope fails the whole block, which
                // checkWith turns into a null release.
                val release = CosmosAppUpdate.fetch()
                refresh.join()
                release
            }
        }
    }

    internal fun checkWith(
        force: Boolean,
        now: Long,
        fetch: suspend () -> CosmosUpdateRelease?
    ) {
        if (report.value?.busy == true) return
        refreshCache()
        // Unless forced, a check whose last attempt is not yet due is skipped.
        if (!force && !CosmosAppUpdate.due(
                CosmosAppUpdate.cache(getApplication()).attemptedAt,
                now
            )
        ) return
        // For example, generation 3 gives current 4, and a cancel raising it to 5 makes this job
        // drop its result.
        val current = ++generation
        val request = CosmosAppUpdate.beginRequest()
        report.value = report.value!!.copy(busy = true, error = false)
        work = viewModelScope.launch {
            val release = try {
                fetch()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            if (current != generation) return@launch
            CosmosAppUpdate.store(getApplication(), release, now, request)
            CosmosUpdateNotifications.synchronize(getApplication())
            // Busy must be cleared first, because refreshCache ignores a busy report.
            report.value = report.value!!.copy(busy = false)
            refreshCache()
        }
    }

    fun cancel() {
        generation++
        work?.cancel()
        work = null
        report.value = report.value!!.copy(busy = false)
    }
}
