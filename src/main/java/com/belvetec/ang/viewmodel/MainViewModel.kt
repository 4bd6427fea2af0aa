/*
 * Turns package-local broadcasts from the VPN service and the test service into LiveData for the
 * main screen. startListenBroadcast registers the receiver once and announces the client to the
 * service; onCleared unregisters it. Latency tests run as batches keyed by a random request id:
 * testAllRealPing starts one in CosmosPingBatch and, for an automatic pick, in CosmosAutoPick, and
 * the receiver drops results whose id the batch does not accept. testAllRealPing first calls
 * cancelCosmosTests, ending any earlier run.
 */
package com.belvetec.ang.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.AssetManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CoreTestService
import com.belvetec.ang.service.RealPingWorkerService
import com.belvetec.ang.util.CosmosAutoPick
import com.belvetec.ang.util.CosmosPingBatch
import com.belvetec.ang.util.CosmosReconnectStatus
import com.belvetec.ang.util.MessageUtil
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The main screen's connection state, server list and latency tests. */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /** No value until the service answers; then whether the VPN runs. */
    val isRunning = MutableLiveData<Boolean>()
    /**
     * Incremented on every state report, repeats included, so two reports of the same state still
     * differ here.
     */
    var connectionEventCounter = 0
        private set
    /**
     * The MSG_STATE code of the latest report; it tells a start failure from a stop, which both
     * set isRunning to false.
     */
    var lastConnectionEvent = 0
        private set
    /** Counts the service's reports that it stopped or is not running. */
    val stoppedConfirmation = MutableLiveData(0)
    /**
     * Keeps its last value after the service stops.
     */
    var activeServerId = ""
        private set
    /** The network recovery status of the running VPN (CosmosReconnectStatus). */
    val connectionRecovery = MutableLiveData("")

    /**
     * Read once at construction; afterwards only subscriptionIdChanged changes it.
     */
    var subscriptionId = MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB).orEmpty()
        private set
    /**
     * Filled only by subscriptionIdChanged, in the subscription's stored order; guids without a
     * decodable config are left out.
     */
    val serversCache = mutableListOf<ServersCache>()
    val updateListAction = MutableLiveData<Int>()

    /**
     * Servers still waiting for a result: shrinks on each success, empties on finish or cancel.
     */
    var testingServerIds: Set<String> = emptySet()
        private set
    val testsRunning = MutableLiveData(false)
    val autoSelecting = MutableLiveData(false)
    val autoSelection = MutableLiveData<CosmosAutoPick.Result?>()
    val updateTestResultAction = MutableLiveData<String>()
    val currentPingBusy = MutableLiveData(false)
    val currentPingResult = MutableLiveData("")

    /**
     * Holds the current request id; test broadcasts are acted on only when it accepts their id.
     */
    private val batch = CosmosPingBatch()
    private val autoPick = CosmosAutoPick()
    private var autoPickTimeout: Job? = null
    /**
     * Guards against registering the receiver twice and against unregistering it when it was never
     * registered.
     */
    private var listening = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // For state reports and measure successes the content is a server id.
            val content = intent.getStringExtra(MessageUtil.EXTRA_CONTENT).orEmpty()
            val requestId = intent.getStringExtra(MessageUtil.EXTRA_REQUEST_ID).orEmpty()
            when (val what = intent.getIntExtra(MessageUtil.EXTRA_KEY, 0)) {
                CoreServiceManager.MSG_STATE_RUNNING, CoreServiceManager.MSG_STATE_START_SUCCESS -> {
                    activeServerId = content
                    connectionEvent(what, true)
                }
                CoreServiceManager.MSG_STATE_NOT_RUNNING, CoreServiceManager.MSG_STATE_START_FAILURE,
                CoreServiceManager.MSG_STATE_STOP_SUCCESS -> {
                    // A count rather than a flag, so each of these reports gives a new value.
                    stoppedConfirmation.value = (stoppedConfirmation.value ?: 0) + 1
                    connectionEvent(what, false)
                }
                CoreTestService.MSG_MEASURE_SUCCESS -> if (batch.accepts(requestId)) {
                    // The delay is read back from the stored affiliation info of that server, 0
                    // when none is stored.
                    autoPick.record(requestId, content, MmkvManager.decodeServerAffiliationInfo(content)?.testDelayMillis ?: 0L)
                    testingServerIds = testingServerIds - content
                    updateTestResultAction.value = content
                }
                CoreTestService.MSG_MEASURE_FINISH -> if (batch.finish(requestId)) {
                    testingServerIds = emptySet()
                    testsRunning.value = false
                    // A finished automatic pick is resolved at once instead of waiting for the
                    // timeout.
                    if (autoPick.requestId == requestId) finishAutoPick(requestId)
                    updateTestResultAction.value = CONFIG_TEST_REFRESH
                }
                CosmosReconnectStatus.MESSAGE -> connectionRecovery.value = content
            }
        }
    }

    private fun connectionEvent(what: Int, running: Boolean) {
        connectionEventCounter++
        lastConnectionEvent = what
        // Recovery status only belongs to a running VPN, so any stop clears it.
        if (!running) connectionRecovery.value = ""
        isRunning.value = running
    }

    fun startListenBroadcast() {
        if (listening) return
        listening = true
        val filter = IntentFilter(MessageUtil.ACTION_UI)
        val app = getApplication<Application>()
        // The exported flag is passed only from API 33; older versions take the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else app.registerReceiver(receiver, filter)
        // Registering as a client lets the service report its current state back.
        MessageUtil.sendMsg2Service(app, CoreServiceManager.MSG_REGISTER_CLIENT, "")
    }

    override fun onCleared() {
        // A failure to unregister is ignored.
        if (listening) runCatching { getApplication<Application>().unregisterReceiver(receiver) }
        super.onCleared()
    }

    /** Copies the core's asset files (geo data shipped in the app's assets) where the core reads them. */
    fun initAssets(assets: AssetManager) {
        viewModelScope.launch(Dispatchers.IO) {
            val target = CoreNativeManager.assetDir(getApplication())
            // Only .dat files at the top level of assets are copied, and a file already present is
            // kept as it is.
            assets.list("").orEmpty().filter { it.endsWith(".dat") }.forEach { name ->
                File(target, name).takeUnless { it.exists() }?.outputStream()?.use { out -> assets.open(name).use { it.copyTo(out) } }
            }
        }
    }

    /** Switches to a subscription ("" for none) and reloads its servers. */
    fun subscriptionIdChanged(id: String) {
        // Tests are cancelled only on a real switch; the same id just reloads the list.
        if (id != subscriptionId) {
            cancelCosmosTests()
            subscriptionId = id
        }
        serversCache.clear()
        MmkvManager.decodeServerList(id).forEach { guid ->
            MmkvManager.decodeServerConfig(guid)?.let { serversCache += ServersCache(guid, it) }
        }
        updateListAction.value = -1
    }

    /**
     * -1 when the guid is not in the list.
     */
    fun getPosition(guid: String) = serversCache.indexOfFirst { it.guid == guid }

    /**
     * Measures every server of the subscription; with [serverId] only that one. With a [scope] it
     * picks the fastest server that answers within 8 seconds and posts it to [autoSelection].
     */
    fun testAllRealPing(scope: String? = null, serverId: String? = null) {
        cancelCosmosTests()
        val servers = serversCache.map { it.guid }
        // Example: a serverId not in the list gives an empty list and nothing starts; with a scope
        // the candidates come from the list, the selected server and the worker parallelism.
        val guids = when {
            serverId != null -> listOf(serverId).filter(servers::contains)
            scope != null -> autoPick.orderedCandidates(scope, servers, MmkvManager.getSelectServer(), RealPingWorkerService.PARALLELISM)
            else -> servers
        }
        if (guids.isEmpty()) return
        val requestId = UUID.randomUUID().toString()
        batch.begin(requestId)
        testingServerIds = guids.toSet()
        // An automatic pick shows autoSelecting instead of testsRunning, and a timer ends it after
        // AUTO_PICK_MILLIS even when some servers never answer.
        if (scope != null) {
            autoPick.begin(requestId, scope, guids)
            autoSelecting.value = true
            autoPickTimeout = viewModelScope.launch {
                delay(AUTO_PICK_MILLIS)
                finishAutoPick(requestId)
            }
        } else {
            testsRunning.value = true
        }
        sendTest(TestServiceMessage(CoreTestService.EVENT_MEASURE, subscriptionId, guids, requestId))
        // Posted so rows redraw in their testing state.
        updateTestResultAction.value = CONFIG_TEST_REFRESH
    }

    /**
     * Reached both from the timeout and from the finish broadcast; when autoPick.finish gives
     * null, nothing else changes.
     */
    private fun finishAutoPick(requestId: String) {
        autoPickTimeout?.cancel()
        autoPickTimeout = null
        val result = autoPick.finish(requestId, serversCache.map { it.guid }.toSet()) ?: return
        // While the batch still accepts this id, the rest of the measurement is cancelled in the
        // service.
        if (batch.accepts(requestId)) {
            batch.cancel()
            sendTest(TestServiceMessage(CoreTestService.EVENT_CANCEL))
        }
        testingServerIds = emptySet()
        autoSelecting.value = false
        autoSelection.value = result
    }

    fun cancelCosmosTests() {
        // Read before the resets, so the service gets a cancel only when something was running.
        val active = testsRunning.value == true || autoSelecting.value == true
        batch.cancel()
        autoPick.cancel()
        autoPickTimeout?.cancel()
        autoPickTimeout = null
        testingServerIds = emptySet()
        if (active) {
            sendTest(TestServiceMessage(CoreTestService.EVENT_CANCEL))
            testsRunning.value = false
            autoSelecting.value = false
            updateTestResultAction.value = CONFIG_TEST_REFRESH
        }
        // Any earlier auto selection is cleared on every cancel.
        autoSelection.value = null
    }

    private fun sendTest(message: TestServiceMessage) {
        val app = getApplication<Application>()
        app.startService(Intent(app, CoreTestService::class.java).putExtra(CoreTestService.INTENT_CONTENT, message))
    }

    /** Measures the running server through the tunnel. */
    fun testCurrentServerRealPing() {
        // A second call while a measurement runs is ignored.
        if (currentPingBusy.value == true) return
        currentPingBusy.value = true
        currentPingResult.value = ""
        viewModelScope.launch {
            val delay = withContext(Dispatchers.IO) { CoreServiceManager.measureRunningDelay(false) }
            // Busy ends first: observers of the result ignore it while a measurement is running.
            currentPingBusy.value = false
            // A negative delay means the server did not answer.
            currentPingResult.value = if (delay >= 0) "Пинг: $delay мс" else "Сервер не ответил через подключение. Переподключитесь или выберите другой сервер."
        }
    }

    fun resetCurrentPing() {
        // A measurement already launched still posts its result when it returns.
        currentPingBusy.value = false
        currentPingResult.value = ""
    }

    companion object {
        /**
         * A marker posted to updateTestResultAction in place of a server id, asking for a full
         * refresh.
         */
        const val CONFIG_TEST_REFRESH = "cosmos_test_refresh"
        const val CONFIG_TEST_CLEAR = "cosmos_test_clear"
        /**
         * How long an automatic pick waits for answers, in milliseconds.
         */
        private const val AUTO_PICK_MILLIS = 8_000L
    }
}
