/*
 * Exercises the renewal purchase screen against the stub server. open signs in, builds the screen
 * with the active subscription id and a purchase kind, and waits for the plans. Tests pick a plan
 * by its tag, tick consent and buy, then mark the stub's newest order paid and press the check
 * button. After that, the stub's subscription and the locally stored one must agree. Every tap
 * steps AndroidHost once, so the work the screen posts to the main looper runs before the next
 * check.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.AngApplication
import com.belvetec.ang.handler.CosmosAccountAccess
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.CosmosPaymentStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosAccountApi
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RenewalTest {
    private lateinit var controller: ActivityController<CosmosRenewalActivity>
    private val activity get() = controller.get()
    private val app get() = AngApplication.application

    /**
     * Starts the stub server before every test.
     */
    @Before
    fun server() {
        StubServer.start()
    }

    /**
     * Signs in the same way the main screen tests do and passes the stored active subscription id
     * with the purchase kind. It then waits until either the buy button and the one-month plan are
     * shown, or the one-device plan is.
     */
    private fun open(email: String, password: String, kind: String) {
        CosmosAccountStore.beginLoginSession()
        runBlocking { CosmosAccountAccess.install(CosmosAccountApi.login(email, password), CosmosAccountStore.epoch()) }
        val intent = Intent().putExtra("subscription_id", MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB)).putExtra("purchase_kind", kind)
        controller = Robolectric.buildActivity(CosmosRenewalActivity::class.java, intent).setup()
        AndroidHost.await(seen = { texts() }) { activity.window.decorView.findViewWithTag<View>("renewal-buy") != null && plan("1m") != null || plan("device_1") != null }
    }

    private fun texts() = Screen.texts(activity)
    /**
     * The return type is non-null, so a missing tag throws at the lookup itself.
     */
    private fun view(tag: String): View = activity.window.decorView.findViewWithTag(tag)
    private fun plan(key: String): View? = activity.window.decorView.findViewWithTag("renewal-plan-$key")
    private fun tap(tag: String) = Screen.tap(view(tag)).also { AndroidHost.step() }
    private fun message() = (view("renewal-message") as android.widget.TextView).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The last key of the stub's orders, which the tests take as the order just created.
     */
    private fun orderId() = StubServer.state.orders.keys.last()

    /**
     * Setting isChecked in code ticks consent without tapping the box; the buy tap then steps
     * once.
     */
    private fun consentAndBuy(key: String) {
        Screen.tap(plan(key)!!)
        (view("renewal-consent") as CheckBox).isChecked = true
        tap("renewal-buy")
    }

    /**
     * The promo code lowers the three-month price to 891 ₽, which is 990 ₽ less 99 ₽, and removing
     * it restores 990 ₽. The unpaid invoice must survive recreation, and paying opens the payment
     * page with a token. Checking after the stub marks the order paid must extend the subscription
     * and open the server list on request.
     */
    @Test
    fun renewalWithPromoPaidByTheBillingStandIn() {
        open("anna@example.com", "cosmos-pass-1", "renewal")
        (view("renewal-promo") as EditText).setText("COSMOS10")
        tap("renewal-promo-apply")
        AndroidHost.await(seen = { texts() }) { "Промокод применён. Итоговые цены обновлены." in texts() }
        assertTrue("891 ₽" in texts())
        tap("renewal-promo-remove")
        AndroidHost.await(seen = { texts() }) { "990 ₽" in texts() }
        consentAndBuy("3m")
        AndroidHost.await(seen = { texts() }) { "Оплатить 990 ₽  ↗" in texts() }
        // The pending invoice survives the screen being recreated.
        controller.recreate()
        AndroidHost.await(seen = { texts() }) { "Оплатить 990 ₽  ↗" in texts() }
        tap("renewal-pay")
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://vpn-payments.example/payments/robokassa/android?token="))
        // Read before payment so the extension can be measured against it.
        val expire = StubServer.state.subscriptions.getValue("anna-sub-0001").expire
        StubServer.markPaid(orderId())
        tap("renewal-check")
        AndroidHost.await(seen = { texts() }) { message().startsWith("Оплата успешна! Подписка продлена, серверы обновлены.") }
        // Three months add 90 × 86,400 = 7,776,000 seconds, both on the stub and in the locally
        // stored subscription.
        assertEquals(expire + 90 * 86_400L, StubServer.state.subscriptions.getValue("anna-sub-0001").expire)
        assertEquals(expire + 90 * 86_400L, MmkvManager.decodeSubscription(MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB)!!)!!.cosmosExpireSeconds)
        // The chime was claimed for this order, so it does not sound again.
        assertFalse(CosmosPaymentStore.claimSuccessSound(app, orderId()))
        tap("renewal-servers")
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(CosmosActivity::class.java.name, home.component?.className)
        assertTrue(home.getBooleanExtra("show_servers", false))
    }

    /**
     * With the device-limit kind, buying one slot for 149 ₽ must raise the stub's limit to 4 once
     * the order is paid.
     */
    @Test
    fun extraDeviceSlots() {
        open("anna@example.com", "cosmos-pass-1", "device_limit")
        consentAndBuy("device_1")
        AndroidHost.await(seen = { texts() }) { "Оплатить 149 ₽  ↗" in texts() }
        StubServer.markPaid(orderId())
        tap("renewal-check")
        AndroidHost.await(seen = { texts() }) { message().startsWith("Оплата успешна! Зарегистрировано 1 из 4 устройств.") }
        assertEquals(4, StubServer.state.subscriptions.getValue("anna-sub-0001").deviceLimit)
    }

    /**
     * The first plan's price is raised in the stub after the screen has loaded, so the first buy
     * reports the change and shows 450 ₽. The second buy asks for a receipt email before making
     * the invoice, and cancelling with confirmation closes it and brings the plans back.
     */
    @Test
    fun receiptEmailPriceChangeAndCancel() {
        open("vera@example.com", "cosmos-pass-3", "renewal")
        StubServer.state.seed.getAsJsonArray("plans")[0].asJsonObject.addProperty("amountRub", 450)
        consentAndBuy("1m")
        AndroidHost.await(seen = { texts() }) { message().startsWith("Цена изменилась.") && "450 ₽" in texts() }
        consentAndBuy("1m")
        AndroidHost.await(seen = { texts() }) { ShadowDialog.getLatestDialog()?.isShowing == true }
        (Screen.find(dialog().window!!.decorView, "Почта для кассового чека") as EditText)
            .setText("vera.receipts@example.com")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AndroidHost.await(seen = { texts() }) { "Оплатить 450 ₽  ↗" in texts() }
        tap("renewal-cancel")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Either closing message is accepted.
        AndroidHost.await(seen = { texts() }) { message().startsWith("Предыдущий счёт закрыт. Выберите тариф.") || message().contains("Выберите срок") }
        assertTrue(plan("1m") != null)
    }
}
