/*
 * Tests account screens after a sign-in against a stub server. It covers the device list with a
 * full reset, a reset resumed after a restart, giveaways, routing and network settings, and the
 * about screen. Each activity is built by Robolectric with string extras and run through setup.
 * Screen reads, finds and taps views by their visible text, and confirmDialog accepts the latest
 * dialog. Results are checked in both places: the app's stored state, such as the subscription
 * URL, routing policy and MTU, and the stub server's state.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.AngApplication
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.CosmosAccountAccess
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.CosmosDeviceResetPending
import com.belvetec.ang.handler.CosmosDeviceResetStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosAccountApi
import com.belvetec.ang.util.CosmosDeviceManagementApi
import com.belvetec.ang.util.CosmosPaymentAuth
import com.belvetec.ang.util.CosmosRoutingPolicy
import cosmos.host.AndroidHost
import cosmos.host.Screen
import cosmos.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val app get() = AngApplication.application
    private lateinit var subId: String

    @Before
    fun signedIn() {
        StubServer.start()
        CosmosAccountStore.beginLoginSession()
        runBlocking { CosmosAccountAccess.install(CosmosAccountApi.login("anna@example.com", "cosmos-pass-1"), CosmosAccountStore.epoch()) }
        subId = MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB)!!
    }

    /**
     * Puts each pair into the intent as a string extra and runs the activity through setup, so its
     * views exist when the test reads them.
     */
    private fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, String>) =
        Robolectric.buildActivity(type, Intent().apply { extras.forEach { (key, value) -> putExtra(key, value) } }).setup().get()

    /**
     * Clicks the positive button of the latest dialog; the cast fails if that dialog is not an
     * AlertDialog.
     */
    private fun confirmDialog() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun devicesListAndResetWithANewLink() {
        val oldUrl = MmkvManager.decodeSubscription(subId)!!.url
        // initial_action reset opens the screen on the reset confirmation, which confirmDialog
        // then accepts.
        val activity = open(CosmosDevicesActivity::class.java, "subscription_id" to subId, "initial_action" to "reset")
        confirmDialog()
        AndroidHost.await { Screen.texts(activity).any { it.startsWith("Все устройства сброшены") } }
        val newUrl = MmkvManager.decodeSubscription(subId)!!.url
        // A reset issues a new subscription link; the stored URL changes and equals the one the
        // stub now holds for the subscription with three servers.
        assertNotEquals(oldUrl, newUrl)
        assertEquals(newUrl, StubServer.state.subscriptions.values.single { it.servers.size == 3 }.url)
        // The three servers were downloaded again from the new link and stored.
        assertEquals(3, MmkvManager.decodeServerList(subId).size)
        // The list shows this device again, registered by the new link's download.
        AndroidHost.await { "Зарегистрировано 1 из 3 устройств" in Screen.texts(activity) }
        assertTrue(Screen.texts(activity).any { it.endsWith("· это устройство") })
    }

    @Test
    fun resetResumesAfterARestartWithoutASecondChange() {
        val oldUrl = MmkvManager.decodeSubscription(subId)!!.url
        // The reset reached the server, then the app died before it stored the answer.
        val operation = CosmosDeviceResetPending(CosmosAccountStore.epoch(), subId, oldUrl)
        CosmosDeviceResetStore.save(app, operation)
        // changed is the new link the stub issued for this operation.
        val changed = CosmosDeviceManagementApi.reset(CosmosPaymentAuth(null, oldUrl), operation.operationId)
        val activity = open(CosmosDevicesActivity::class.java, "subscription_id" to subId)
        // On opening, the screen finds the saved operation and offers to continue it.
        AndroidHost.await { "Продолжить сброс" in Screen.texts(activity) }
        Screen.tap(activity, "Продолжить сброс")
        AndroidHost.await { Screen.texts(activity).any { it.startsWith("Все устройства сброшены") } }
        // The stored URL equals the link from the first reset, so continuing with the same
        // operation id did not cause a second change.
        assertEquals(changed, MmkvManager.decodeSubscription(subId)!!.url)
    }

    @Test
    fun giveawayJoinAndATelegramCondition() {
        val activity = open(CosmosGiveawaysActivity::class.java, "subscription_id" to subId)
        AndroidHost.await { "Год Cosmos в подарок" in Screen.texts(activity) }
        Screen.tap(activity, "Участвовать")
        // Joining shows one ticket, and the screen shows a share link carrying the giveaway id.
        AndroidHost.await { "Вы участвуете · билетов: 1" in Screen.texts(activity) }
        assertTrue(Screen.texts(activity).any { it.contains("https://service.example/?action=giveaway&id=7d3f9a2e") })
        // The channel giveaway needs a linked Telegram, which the account lacks.
        Screen.tap(activity, "Участвовать")
        AndroidHost.await { "Привяжите Telegram" in Screen.texts(activity) }
        // The screen still offers a button to open the channel.
        assertTrue("Открыть канал ↗" in Screen.texts(activity))
    }

    @Test
    fun routingAndNetworkSettingsAreSavedAndRead() {
        // Installs one launcher app in the fake package manager, so the routing screen has an app
        // to list under the label Браузер.
        val browser = ApplicationInfo().apply { packageName = "org.example.browser"; enabled = true }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = browser.packageName; applicationInfo = browser })
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = browser.packageName; name = "Main"; applicationInfo = browser }; nonLocalizedLabel = "Браузер" },
        )
        val routing = open(CosmosRoutingActivity::class.java)
        (Screen.find(routing, "Российские сайты напрямую, без VPN (.ru, .su, .рф, Яндекс, VK)") as CheckBox).isChecked = true
        // Chooses the mode where only the chosen apps use the VPN; saving with no app chosen is
        // refused with a message.
        Screen.tap(routing, CosmosRoutingPolicy.AppMode.ONLY.title)
        Screen.tap(routing, "Сохранить")
        assertTrue("Выберите хотя бы одно приложение для VPN" in Screen.texts(routing))
        (Screen.find(routing, "Браузер") as CheckBox).isChecked = true
        Screen.tap(routing, "Сохранить")
        // appPlan reads the saved choice back: the browser package is the only allowed app, and
        // the Russian-sites-direct option is on.
        assertEquals(setOf("org.example.browser"), CosmosRoutingPolicy.appPlan(app).allowed)
        assertTrue(CosmosRoutingPolicy.ruDirect())

        val settings = open(SettingsActivity::class.java)
        settings.window.decorView.findViewWithTag<EditText>("settings-mtu").setText("1400")
        Screen.tap(settings, "10.1.0.1 · fc10:c0ae::1")
        Screen.tap(settings, "Сохранить")
        assertEquals(1400, CoreServiceManager.mtu())
        assertEquals("10.1.0.1", CoreServiceManager.interfaceAddresses().ipv4Client)

        val about = open(AboutActivity::class.java)
        // The about screen must list the core library and its licence.
        assertTrue("Xray-core" in Screen.texts(about) && "Mozilla Public License 2.0" in Screen.texts(about))
    }
}
