/*
 * Tests the sign-in screen and the TV pairing screens with Robolectric against the stub server. It
 * covers email and password, a subscription link, registration with a mailed code, the site and
 * guide links, and pairing a TV through a QR scanned by a phone. Views are reached by tag through
 * the tagged, type and click helpers. Each test waits with AndroidHost.await for asynchronous work
 * to show on screen or finish the activity. assertSignedIn checks the shared outcome: RESULT_OK
 * with an empty message, an account token only when expected, and a stored active subscription
 * with servers.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import cosmos.host.AndroidHost
import cosmos.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun server() {
        StubServer.start()
        AndroidHost.reset()
    }

    /**
     * Searches the whole window for the tag; a missing view fails the test at first use.
     */
    private fun <T : View> Activity.tagged(tag: String): T = window.decorView.findViewWithTag<T>(tag)
    private fun Activity.type(tag: String, text: String) = tagged<EditText>(tag).setText(text)
    private fun Activity.click(tag: String) = tagged<View>(tag).performClick()

    private fun login() = Robolectric.buildActivity(CosmosLoginActivity::class.java).setup().get()

    /**
     * token says whether an account is expected: email sign-in stores one, while a subscription
     * link does not.
     */
    private fun assertSignedIn(activity: Activity, token: Boolean) {
        AndroidHost.await { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // An empty message extra means the sign-in ended without an error text for the caller.
        assertEquals("", shadowOf(activity).resultIntent.getStringExtra(CosmosLoginActivity.EXTRA_MESSAGE))
        assertEquals(token, CosmosAccountStore.hasAccount())
        val subId = MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB)!!
        assertTrue(MmkvManager.decodeServerList(subId).isNotEmpty())
    }

    @Test
    fun emailAndPassword() {
        val activity = login()
        // login-mode:1 switches to the email form; the link test types into login-link without
        // switching.
        activity.click("login-mode:1")
        activity.type("login-email", "anna@example.com")
        activity.type("login-password", "wrong-password")
        activity.click("login-submit")
        // A wrong password keeps the activity open with the error shown, and the same fields are
        // reused for the retry.
        AndroidHost.await { activity.tagged<TextView>("login-error").visibility == View.VISIBLE }
        assertEquals("Неверная почта или пароль.", activity.tagged<TextView>("login-error").text)
        activity.type("login-password", "cosmos-pass-1")
        activity.click("login-submit")
        assertSignedIn(activity, token = true)
    }

    @Test
    fun subscriptionLink() {
        val activity = login()
        activity.type("login-link", "https://sub.alpha.example/boris-links-01")
        activity.click("login-submit")
        assertSignedIn(activity, token = false)
    }

    @Test
    fun registrationWithTheMailedCode() {
        val activity = login()
        activity.click("login-register")
        // Fills the form, ticks the consent box, submits, and waits until the code field appears.
        fun fill(email: String) {
            activity.type("registration-email", email)
            activity.type("registration-password", "new-pass-123")
            activity.type("registration-confirm", "new-pass-123")
            activity.tagged<CheckBox>("registration-consent").isChecked = true
            activity.click("registration-submit")
            AndroidHost.await { activity.tagged<View>("registration-verification").visibility == View.VISIBLE }
        }
        fill("dina@example.com")
        // A code past its ten minutes is refused; the user asks for a new one with another address.
        StubServer.advance(601)
        // The code is read from what the stub recorded for that address.
        activity.type("registration-code", StubServer.registrationCode("dina@example.com")!!)
        activity.click("registration-submit")
        AndroidHost.await { activity.tagged<TextView>("registration-error").text.isNotEmpty() }
        assertEquals("Код истёк или уже использован. Запросите новый код.", activity.tagged<TextView>("registration-error").text)
        // Returns to the form so a new code can be asked for with another address.
        activity.click("registration-restart")
        fill("dina.k@example.com")
        activity.type("registration-code", StubServer.registrationCode("dina.k@example.com")!!)
        activity.click("registration-submit")
        AndroidHost.await { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(CosmosAccountStore.hasAccount())
    }

    @Test
    fun siteLinksAndTheTelevisionGuide() {
        val activity = login()
        // Returns the next intent the screen started, the one a click sent.
        fun opened(from: Activity) = shadowOf(from).nextStartedActivity
        activity.click("login-recovery")
        // Recovery, terms and privacy each open a page of the service's site in a view intent.
        assertEquals("https://vpn-service.example/cabinet", opened(activity).dataString)
        activity.click("login-register")
        activity.click("registration-terms")
        assertEquals("https://vpn-service.example/offer", opened(activity).dataString)
        activity.click("registration-privacy")
        assertEquals("https://vpn-service.example/privacy", opened(activity).dataString)

        // Without the receive extra the pairing screen is the phone side, which offers the TV
        // guide.
        val phone = Robolectric.buildActivity(CosmosTvPairActivity::class.java).setup().get()
        phone.click("tv-guide")
        val guideIntent = opened(phone)
        // The guide is an activity of the app, opened by explicit component and then built from
        // that same intent.
        assertEquals(CosmosTvGuideActivity::class.java.name, guideIntent.component?.className)
        val guide = Robolectric.buildActivity(CosmosTvGuideActivity::class.java, guideIntent).setup().get()
        guide.click("tv-guide-copy")
        val clipboard = guide.getSystemService(android.content.ClipboardManager::class.java)!!
        // Copying puts the download page on the clipboard, and the download button opens the same
        // page.
        assertEquals(CosmosTvGuideActivity.DOWNLOAD_PAGE, clipboard.primaryClip!!.getItemAt(0).text)
        guide.click("tv-guide-download")
        assertEquals(CosmosTvGuideActivity.DOWNLOAD_PAGE, opened(guide).dataString)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun televisionPairsWithThePhone() {
        // The phone holds a subscription; the TV shows a code and its QR.
        val phoneLogin = login()
        phoneLogin.type("login-link", "https://sub.alpha.example/boris-links-01")
        phoneLogin.click("login-submit")
        AndroidHost.await { phoneLogin.isFinishing }
        val subId = MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB)!!
        // receive = true makes this the TV side, which obtains a code and draws it as a QR.
        val tv = Robolectric.buildActivity(CosmosTvPairActivity::class.java, Intent().putExtra("receive", true)).setup().get()
        AndroidHost.await { tv.tagged<TextView>("tv-code").text.any(Char::isDigit) }
        // The code is shown with spaces, which are removed before comparing.
        val code = tv.tagged<TextView>("tv-code").text.toString().replace(" ", "")

        // The phone scans the QR from the TV's screen and approves it.
        val phone = Robolectric.buildActivity(CosmosTvPairActivity::class.java, Intent().putExtra("subscription_id", subId)).setup().get()
        phone.click("tv-scan")
        // Scanning starts a camera activity for result; the test answers it with the TV's QR
        // bitmap in the data extra.
        val camera = shadowOf(phone).nextStartedActivityForResult
        val picture = (tv.tagged<ImageView>("tv-qr").drawable as BitmapDrawable).bitmap
        shadowOf(phone).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        // Decoding the picture fills the phone's code field with the TV's code.
        assertEquals(code, phone.tagged<EditText>("tv-code-input").text.toString())
        phone.click("tv-approve")
        AndroidHost.await { phone.tagged<TextView>("tv-status").text.startsWith("Телевизор подтверждён") }

        // The TV receives the subscription, imports it and reports success.
        AndroidHost.await(stepMillis = 500) { tv.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(tv).resultCode)
        // The stub lists the TV among the subscription's devices as tv-<code>.
        assertTrue("tv-$code" in StubServer.state.subscriptions.getValue("boris-links-01").devices)
        // After the import the stored subscription no longer waits for login.
        assertFalse(MmkvManager.decodeSubscription(subId)!!.cosmosLoginPending)
    }
}
