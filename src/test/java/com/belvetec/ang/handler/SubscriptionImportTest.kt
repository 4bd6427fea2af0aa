/*
 * Tests subscription import against a stub server under Robolectric. It covers signing in with
 * email and password, refreshing the subscription, scheduling its periodic update, refusing an
 * import over the device limit, and importing a share-link subscription without an account. Each
 * test reads back what the import stored through MmkvManager: the server id list of a
 * subscription, each profile, and the presentation built from that profile and its raw config. The
 * login helper keeps a fixed order: API login, then a new login session, then install with the
 * epoch read after that session began.
 */
package com.belvetec.ang.handler

import android.app.job.JobScheduler
import com.belvetec.ang.AngApplication
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.CosmosAccountApi
import com.belvetec.ang.util.CosmosServerPresentation
import cosmos.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionImportTest {
    /**
     * Runs before each test, so every request below reaches a started stub server.
     */
    @Before
    fun server() = StubServer.start()

    /**
     * Pairs each stored profile with its presentation, in stored-list order; the !! fails the test
     * at once if an id in the list has no decodable profile.
     */
    private fun stored(subId: String) = MmkvManager.decodeServerList(subId).map { guid ->
        val profile = MmkvManager.decodeServerConfig(guid)!!
        profile to CosmosServerPresentation.describe(profile, MmkvManager.decodeServerRaw(guid))
    }

    /**
     * The epoch is read only after beginLoginSession, so install receives the epoch of the session
     * just begun.
     */
    private suspend fun login(email: String, password: String): CosmosAccountInstallResult {
        val session = CosmosAccountApi.login(email, password)
        CosmosAccountStore.beginLoginSession()
        return CosmosAccountAccess.install(session, CosmosAccountStore.epoch())
    }

    @Test
    fun loginImportsTheAccountSubscription() = runBlocking {
        // serversUpdated true means the account's subscription was fetched and stored, and it
        // leaves the active subscription id in settings for the rest of the test.
        assertTrue(login("anna@example.com", "cosmos-pass-1").serversUpdated)
        val subId = MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB)!!
        val servers = stored(subId)
        assertEquals(listOf("Нидерланды", "Германия", "Польша"), servers.map { it.second.title })
        assertEquals("🇳🇱", servers[0].second.flag)
        // Account servers are stored as CUSTOM profiles, yet their description still begins with
        // the protocol, taken from the raw config passed to describe.
        assertTrue(servers.all { it.first.configType == EConfigType.CUSTOM && it.second.detail.startsWith("VLESS") })
        // The import also selects the first stored server.
        assertEquals(MmkvManager.decodeServerList(subId).first(), MmkvManager.getSelectServer())
        // The stored expiry must equal the expire the stub holds for this subscription.
        val expire = MmkvManager.decodeSubscription(subId)!!.cosmosExpireSeconds!!
        assertEquals(StubServer.state.subscriptions.getValue("anna-sub-0001").expire, expire)
        // A refresh keeps the ids of the servers that stand again, so the selection survives.
        val before = MmkvManager.decodeServerList(subId)
        assertTrue(AngConfigManager.updateConfigViaSub(MmkvManager.decodeSubscriptions().single(), true).successCount == 1)
        // Equal lists mean the same guids in the same order, not just the same count.
        assertEquals(before, MmkvManager.decodeServerList(subId))
    }

    @Test
    fun autoUpdateFollowsTheChosenInterval() = runBlocking {
        login("anna@example.com", "cosmos-pass-1")
        val cache = MmkvManager.decodeSubscriptions().single()
        val scheduler = AngApplication.application.getSystemService(JobScheduler::class.java)!!
        // updateInterval is in minutes: 360 becomes 360 * 60_000 ms, six hours, which is the
        // single job interval expected below.
        MmkvManager.encodeSubscription(cache.guid, cache.subscription.copy(autoUpdate = true, updateInterval = 360))
        // sync reads the stored subscriptions, so the changed copy must be encoded before it runs.
        SubscriptionUpdater.sync()
        assertEquals(listOf(360 * 60_000L), scheduler.allPendingJobs.map { it.intervalMillis })
        // With autoUpdate still true, an interval of 0 must leave no pending job, so zero means no
        // periodic update.
        MmkvManager.encodeSubscription(cache.guid, cache.subscription.copy(autoUpdate = true, updateInterval = 0))
        SubscriptionUpdater.syncOne(subId = cache.guid)
        assertTrue(scheduler.allPendingJobs.isEmpty())
    }

    @Test
    fun deviceLimitHeaderRejectsTheImport() = runBlocking {
        val devices = StubServer.state.subscriptions.getValue("anna-sub-0001").devices
        // Three other devices are added on the stub before sign-in, so the device this login
        // brings goes past the subscription's limit.
        repeat(3) { devices["other-$it"] = cosmos.stub.StubState.Device("Phone $it", "Android", "14", "", 0) }
        val result = login("anna@example.com", "cosmos-pass-1")
        // The login still returns a result; only the server import is refused, and the server's
        // error code and a user message travel in that result.
        assertFalse(result.serversUpdated)
        assertEquals("device_limit_exceeded", result.update!!.errorCode)
        assertEquals("Достигнут лимит устройств. Увеличьте лимит или сбросьте все устройства.", result.message)
    }

    @Test
    fun shareLinkSubscriptionBecomesProfilesOfItsProtocol() = runBlocking {
        // A share link needs no account; with replace = false the import still becomes the active
        // subscription read below.
        assertTrue(CosmosLinkImport.import("https://sub.alpha.example/boris-links-01", replace = false))
        val servers = stored(MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB)!!)
        assertEquals(listOf("Финляндия", "Нидерланды"), servers.map { it.second.title })
        val (profile, summary) = servers[0]
        // Unlike account servers, these profiles take the type of their link's protocol, with
        // host, port, transport and security parsed from the link.
        assertEquals(EConfigType.VLESS, profile.configType)
        assertEquals("fi-1.node.example" to "10445", profile.server to profile.serverPort)
        assertEquals("ws" to "tls", profile.network to profile.security)
        assertTrue(summary.detail.startsWith("VLESS") && summary.detail.contains("TLS"))
    }
}
