/*
 * Drives importing a subscription link opened through a VIEW intent and publishes each step as a
 * phase-and-message report in LiveData. receive checks the intent, refreshes the remote endpoint
 * list, extracts the subscription URL and installs it, and retry repeats the install for the
 * stored URL. Only one import runs at a time: a link that arrives during a run goes into queued,
 * and next replays it once the run ends.
 */
package com.belvetec.ang.ui

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.AngApplication
import com.belvetec.ang.handler.CosmosLinkImport
import com.belvetec.ang.util.CosmosAuthException
import com.belvetec.ang.util.CosmosImportLink
import com.belvetec.ang.util.CosmosRemoteConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal open class CosmosLinkImportState : ViewModel() {
    val report = MutableLiveData(CosmosImportReport())

    private var working = false
    /**
     * Holds only the newest action/data pair that arrived while working; a later arrival
     * overwrites it.
     */
    private var queued: Pair<String?, String?>? = null
    private var url: String? = null
    /**
     * Last data string that receive accepted, so the same non-null link delivered twice starts
     * only one import.
     */
    private var source: String? = null

    fun receive(action: String?, data: String?) {
        // This check comes before the working check, so a repeat of the link being imported is
        // dropped rather than queued.
        if (source == data && source != null) return
        if (working) {
            // Let the running import finish; remember only the newest link.
            queued = action to data
            report.value = CosmosImportReport(
                "loading",
                "Завершаем текущую загрузку, затем откроем новую ссылку…",
            )
            return
        }
        source = data
        // Cleared so retry cannot reinstall an earlier link while this one is unresolved or
        // invalid.
        url = null
        if (action != Intent.ACTION_VIEW || data == null) {
            report.value = CosmosImportReport(
                "invalid",
                "Ссылка не подходит. Откройте вашу страницу подписки и нажмите «Открыть Cosmos».",
            )
            return
        }
        working = true
        report.value = CosmosImportReport()
        viewModelScope.launch {
            try {
                // Refresh the remote endpoint list before the link is checked.
                refreshEndpoints()
                url = CosmosImportLink.subscription(data)
                if (url == null) {
                    report.value = CosmosImportReport(
                        "invalid",
                        "Ссылка не подходит. Откройте вашу страницу подписки и нажмите «Открыть Cosmos».",
                    )
                } else run(false)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so clearing the ViewModel stops the work; finally still
                // runs next.
                throw error
            } catch (error: Exception) {
                failure(error)
            } finally {
                // Always runs, clearing working even after a failure, then starts any queued link.
                next()
            }
        }
    }

    fun retry(replace: Boolean = false) {
        // Retry is ignored while an import runs, before a URL is resolved, or after success.
        if (working || url == null || report.value?.phase == "done") return
        working = true
        report.value = CosmosImportReport()
        viewModelScope.launch {
            try {
                run(replace)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failure(error)
            } finally {
                next()
            }
        }
    }

    private suspend fun run(replace: Boolean) {
        // url is non-null here because receive sets it just before, and retry checks it first.
        val added = install(url!!, replace)
        // When a link is queued, the report is left alone so the loading notice stays until the
        // queued link runs; a confirm answer leads to retry(true).
        if (queued == null) report.value = if (added) {
            CosmosImportReport("done", "Подписка добавлена. Выберите сервер и подключитесь.")
        } else {
            // Another subscription is already selected; ask before replacing it.
            CosmosImportReport(
                "confirm",
                "В Cosmos уже выбрана другая подписка. Сделать подписку с этой страницы текущей?",
            )
        }
    }

    private fun failure(error: Exception) {
        if (queued == null) {
            report.value = CosmosImportReport(
                "error",
                (error as? CosmosAuthException)?.userMessage
                    ?: "Не удалось добавить подписку. Проверьте интернет и повторите. Текущие данные сохранены.",
            )
        }
    }

    private fun next() {
        working = false
        queued?.let {
            queued = null
            // working is already false here, so the queued link starts as a fresh import.
            receive(it.first, it.second)
        }
    }

    protected open suspend fun refreshEndpoints() {
        withContext(Dispatchers.IO) {
            CosmosRemoteConfig.refresh(AngApplication.application)
        }
    }

    protected open suspend fun install(url: String, replace: Boolean) = withContext(Dispatchers.IO) {
        CosmosLinkImport.import(url, replace)
    }
}
