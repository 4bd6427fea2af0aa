/*
 * Tests the information screen in its two modes after a sign-in against the stub server. One mode
 * shows service messages and marks them seen. The other shows purchase history a page at a time.
 * The open helper passes the mode flag and the active subscription id as extras.
 */
package com.belvetec.ang.ui

import android.content.Intent
import com.belvetec.ang.handler.CosmosAccountAccess
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosAccountApi
import com.belvetec.ang.util.CosmosMessages
import cosmos.host.AndroidHost
import cosmos.host.Screen
import cosmos.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InformationTest {
    @Before
    fun signedIn() {
        StubServer.start()
        CosmosAccountStore.beginLoginSession()
        runBlocking { CosmosAccountAccess.install(CosmosAccountApi.login("anna@example.com", "cosmos-pass-1"), CosmosAccountStore.epoch()) }
    }

    private fun open(messages: Boolean) = Robolectric.buildActivity(
        CosmosInformationActivity::class.java,
        Intent().putExtra("messages", messages).putExtra("subscription_id", MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB)),
    ).setup().get()

    @Test
    fun messagesAreShownAndMarkedSeen() {
        val activity = open(messages = true)
        AndroidHost.await { "Плановые работы" in Screen.texts(activity) }
        // Every stored message must be marked seen, not only the one waited for.
        assertTrue(CosmosMessages.read(activity).all { CosmosMessages.seen(activity, it) })
    }

    @Test
    fun purchaseHistoryPagesOnRequest() {
        val activity = open(messages = false)
        // Picks out history entries by their title prefixes.
        fun titles() = Screen.texts(activity).filter { it.startsWith("Cosmos на") || it.startsWith("Ещё") }
        AndroidHost.await { "Показать ещё" in Screen.texts(activity) }
        // The first page holds five entries and offers more; one tap adds the remaining two and
        // the button goes away, for seven in all.
        assertEquals(5, titles().size)
        Screen.tap(activity, "Показать ещё")
        AndroidHost.await { titles().size == 7 }
        assertFalse("Показать ещё" in Screen.texts(activity))
        // After the second page is added, the 12-month purchase stays first.
        assertEquals("Cosmos на 12 месяцев", titles().first())
    }
}
