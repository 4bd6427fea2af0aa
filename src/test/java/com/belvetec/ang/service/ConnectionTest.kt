/*
 * Drives the VPN connection through MainViewModel against a stub server and host fakes. Setup
 * signs in, builds the view model and starts its broadcast listener before pointing it at the
 * active subscription, so model state can follow the service from the first start. Tests start and
 * stop the service through CoreServiceManager and poll model fields with AndroidHost.await. They
 * check the tunnel handed to the VPN builder, single and all-server pings, the automatic server
 * pick, and recovery through a network change.
 */
package com.belvetec.ang.service

import android.net.ConnectivityManager
import com.belvetec.ang.AngApplication
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.CosmosAccountAccess
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosAccountApi
import com.belvetec.ang.util.CosmosVpnPresence
import com.belvetec.ang.viewmodel.MainViewModel
import cosmos.host.AndroidHost
import cosmos.host.ShadowVpnServiceBuilder
import cosmos.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    /**
     * A getter, so each use reads the current application instance.
     */
    private val app get() = AngApplication.application
    private lateinit var model: MainViewModel
    private lateinit var subId: String

    @Before
    fun signedIn() = runBlocking {
        StubServer.start()
        AndroidHost.reset()
        CosmosAccountStore.beginLoginSession()
        CosmosAccountAccess.install(CosmosAccountApi.login("anna@example.com", "cosmos-pass-1"), CosmosAccountStore.epoch())
        subId = MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB)!!
        model = MainViewModel(app)
        model.startListenBroadcast()
        model.subscriptionIdChanged(subId)
    }

    /**
     * Starting is asynchronous; the helper returns only after the model reports the service as
     * running.
     */
    private fun connect() {
        CoreServiceManager.startVService(app)
        AndroidHost.await { model.isRunning.value == true }
    }

    @Test
    fun connectMeasureAndDisconnect() {
        connect()
        // The model's active server is the one selected during import.
        assertEquals(MmkvManager.getSelectServer(), model.activeServerId)
        // One start-success event with a counter of 1 means the start was reported once.
        assertEquals(CoreServiceManager.MSG_STATE_START_SUCCESS to 1, model.lastConnectionEvent to model.connectionEventCounter)
        assertTrue(CosmosVpnPresence.servicesActive())
        val tunnel = ShadowVpnServiceBuilder.last!!
        assertEquals(1500, tunnel.tunnelMtu)
        assertTrue("10.10.14.1/30" in tunnel.addresses)
        assertEquals(listOf(app.packageName), tunnel.disallowed)

        model.testCurrentServerRealPing()
        // Waits until the ping is no longer busy and has text, then expects the millisecond ping
        // message.
        AndroidHost.await { model.currentPingBusy.value == false && model.currentPingResult.value!!.isNotEmpty() }
        assertTrue(model.currentPingResult.value, model.currentPingResult.value!!.matches(Regex("Пинг: \\d+ мс")))

        CoreServiceManager.stopVService(app)
        // Waits both for the model to report not running and for no VPN service to be active
        // before checking the stop event.
        AndroidHost.await { model.isRunning.value == false && !CosmosVpnPresence.servicesActive() }
        assertEquals(CoreServiceManager.MSG_STATE_STOP_SUCCESS, model.lastConnectionEvent)
        // stoppedConfirmation holds 1 after one confirmed stop.
        assertEquals(1, model.stoppedConfirmation.value)
    }

    @Test
    fun pingAllServersGivesDelaysAndFailures() {
        model.testAllRealPing()
        // Every server id is registered as testing when the run starts, so all three are listed
        // before any result.
        assertEquals(3, model.testingServerIds.size)
        AndroidHost.await { model.testsRunning.value == false }
        val delays = model.serversCache.map { MmkvManager.decodeServerAffiliationInfo(it.guid)!!.testDelayMillis }
        // A positive delay is a measured answer and a negative one a failure; on the stub only the
        // first two servers answer.
        assertTrue(delays.toString(), delays[0] > 0 && delays[1] > 0 && delays[2] < 0)
        // Ids leave the set as their tests finish, so it is empty once the run ends.
        assertTrue(model.testingServerIds.isEmpty())
    }

    @Test
    fun autoPickChoosesAServerThatAnswers() {
        // With a scope the run also picks a server, and the pick carries that scope back so a
        // caller can match it.
        model.testAllRealPing("scope")
        AndroidHost.await { model.autoSelecting.value == false }
        val picked = model.autoSelection.value!!
        assertEquals("scope", picked.scope)
        // The pick must be one of the two servers that answer, never the failing third.
        assertTrue(picked.serverId in model.serversCache.take(2).map { it.guid })
    }

    @Test
    fun recoveryFollowsTheNetwork() {
        val statuses = mutableListOf<String>()
        // Records a non-empty status only when it differs from the last one, collapsing repeated
        // postings of the same status.
        model.connectionRecovery.observeForever { if (it.isNotEmpty() && statuses.lastOrNull() != it) statuses += it }
        connect()
        // The network in use at the start is checked through the tunnel.
        AndroidHost.await { statuses.lastOrNull() == "restored" }
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        fun each(action: (ConnectivityManager.NetworkCallback) -> Unit) = connectivity.networkCallbacks.toList().forEach(action)
        // Every registered callback is told the active network is lost, then that a new network
        // with id 2 is available, as a switch of networks would report.
        each { it.onLost(app.getSystemService(ConnectivityManager::class.java)!!.activeNetwork!!) }
        each { it.onAvailable(ShadowNetwork.newInstance(2)) }
        AndroidHost.await { statuses.size >= 6 }
        // Each network goes through offline, recovering and restored: first the starting network,
        // then the new one.
        assertEquals(listOf("offline", "recovering", "restored", "offline", "recovering", "restored"), statuses)
        CoreServiceManager.stopVService(app)
        AndroidHost.await { model.isRunning.value == false }
        // After the stop no network callback is left registered.
        assertFalse(connectivity.networkCallbacks.isNotEmpty())
    }
}
