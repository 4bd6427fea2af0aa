package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.AngApplication
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.CosmosAccountAccess
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosAccountApi
import com.belvetec.ang.util.CosmosErrorReports
import com.belvetec.ang.util.CosmosReconnectStatus
import com.belvetec.ang.util.CosmosVpnPresence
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
class MainScreenTest {
    private lateinit var controller: ActivityController<CosmosActivity>
    private val activity get() = controller.get()
    private val app get() = AngApplication.application

    @Before
    fun server() {
        StubServer.start()
        AndroidHost.reset()
    }

    private fun signIn(email: String, password: String) {
        CosmosAccountStore.beginLoginSession()
        runBlocking { CosmosAccountAccess.install(CosmosAccountApi.login(email, password), CosmosAccountStore.epoch()) }
    }

    private fun start(email: String? = "anna@example.com", password: String = "cosmos-pass-1", intent: Intent? = null): CosmosActivity {
        if (email != null) signIn(email, password)
        controller = Robolectric.buildActivity(CosmosActivity::class.java, intent).setup().visible()
        AndroidHost.step()
        // The pending service message shows once on the first start; it is read here.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && "Плановые работы" in texts(it.window!!.decorView) }?.dismiss()
        AndroidHost.step()
        return activity
    }

    private fun texts(view: View = activity.window.decorView) = Screen.texts(view)
    private fun tap(text: String) = Screen.tap(activity, text).also { AndroidHost.step() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogTexts() = texts(dialog().window!!.decorView)
    private fun press(button: Int) = dialog().getButton(button).performClick().also { AndroidHost.step() }
    private fun choose(item: Int) = dialog().listView.performItemClick(null, item, item.toLong()).also { AndroidHost.step() }
    private fun opened() = shadowOf(activity).nextStartedActivity
    /** Answers Android's VPN consent dialog, when it asks, as the user would. */
    private fun allowVpn(granted: Boolean = true) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        AndroidHost.step()
    }

    private fun feedbackShows(prefix: String) = AndroidHost.await(seen = { texts() }) { texts().any { it.startsWith(prefix) } }

    @Test
    fun startWithoutAccountOpensLoginThenShowsTheSubscription() {
        start(email = null)
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CosmosLoginActivity::class.java.name, login.intent.component?.className)
        signIn("anna@example.com", "cosmos-pass-1")
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra(CosmosLoginActivity.EXTRA_MESSAGE, ""))
        AndroidHost.step()
        assertTrue(texts().toString(), "ТЕКУЩАЯ ПОДПИСКА" in texts() && "Нажмите для подключения" in texts())
    }

    @Test
    fun connectAndDisconnect() {
        start()
        tap("Подключиться")
        allowVpn()
        AndroidHost.await(seen = { texts() }) { texts().any { it.startsWith("Подключено") } }
        assertTrue(CosmosVpnPresence.servicesActive())
        assertEquals(MmkvManager.getSelectServer(), activity.mainModel.activeServerId)
        tap("Отключиться")
        AndroidHost.await(seen = { texts() }) { "Нажмите для подключения" in texts() }
        assertFalse(CosmosVpnPresence.servicesActive())
    }

    @Test
    fun refusedVpnPermissionLeavesTheScreenIdle() {
        start()
        tap("Подключиться")
        allowVpn(granted = false)
        feedbackShows("Разрешение не выдано.")
        assertFalse(activity.changingConnection)
        assertFalse(CosmosVpnPresence.servicesActive())
    }
}
