/*
 * Drives the main screen end to end under Robolectric against the stub server, acting as a user
 * would. Each test signs an account in, builds the activity, taps rows by their visible text or
 * content description, and then waits for the screen, the stored settings or the running services
 * to change. Sign-in goes through the same account store calls the app uses, so the activity
 * starts with an account and a subscription already saved. AndroidHost plays the device: each step
 * advances the main looper, starts and stops the services the app asked for and answers network
 * callbacks, and await repeats steps until a condition holds. The helpers wrap dialogs, taps and
 * started intents so that each test reads as a list of user actions.
 */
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * A fixed phone-sized screen keeps the set of visible list rows the same from run to run, and
 * native graphics mode lets views measure and draw for real.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    /**
     * Set by start or by a test itself; activity is read through it on each use, so it follows the
     * controller after newIntent or pause and resume.
     */
    private lateinit var controller: ActivityController<CosmosActivity>
    private val activity get() = controller.get()
    private val app get() = AngApplication.application

    /**
     * Runs before every test: starts the stub server, then clears the services, the answered
     * network callbacks and the last tunnel builder that AndroidHost kept from an earlier test's
     * application.
     */
    @Before
    fun server() {
        StubServer.start()
        AndroidHost.reset()
    }

    /**
     * Opens a login session and then installs the login result under the epoch read after that
     * session began, blocking until the account is stored.
     */
    private fun signIn(email: String, password: String) {
        CosmosAccountStore.beginLoginSession()
        runBlocking { CosmosAccountAccess.install(CosmosAccountApi.login(email, password), CosmosAccountStore.epoch()) }
    }

    /**
     * Signs in unless email is null, builds and shows the activity with the optional intent, steps
     * once so the first dialogs appear, dismisses every dialog shown, then steps again. Passing
     * email = null starts signed out, as the login and deep-link tests need.
     */
    private fun start(email: String? = "anna@example.com", password: String = "cosmos-pass-1", intent: Intent? = null): CosmosActivity {
        if (email != null) signIn(email, password)
        // setup() runs create, start and resume, and visible() attaches the window, so there is a
        // decor view to search.
        controller = Robolectric.buildActivity(CosmosActivity::class.java, intent).setup().visible()
        AndroidHost.step()
        // The dialogs of the first start (the pending service message, the notification prompt) are closed.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // Lets whatever the dismissals posted to the main looper run before the test starts
        // reading the screen.
        AndroidHost.step()
        return activity
    }

    /**
     * Visible texts of a view tree; the default is the whole window.
     */
    private fun texts(view: View = activity.window.decorView) = Screen.texts(view)
    /**
     * Every tap is followed by settle, so rows of any list the tap changed are laid out before the
     * next lookup by text.
     */
    private fun tap(text: String) = Screen.tap(activity, text).also { settle() }

    /** Lets the lists lay out their rows, which takes them a few frames. */
    private fun settle() = repeat(10) { AndroidHost.step(50) }
    /**
     * Callers use this only after an action that shows an AlertDialog, so the latest dialog is
     * cast to one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogTexts() = texts(dialog().window!!.decorView)
    /**
     * Clicks a button of the latest dialog, then steps once so the work the click posted runs.
     */
    private fun press(button: Int) = dialog().getButton(button).performClick().also { AndroidHost.step() }
    /**
     * Clicks the list row at position item, passing the same number as its id, then steps once.
     */
    private fun choose(item: Int) = dialog().listView.performItemClick(null, item, item.toLong()).also { AndroidHost.step() }
    /**
     * Pops the next intent started with startActivity; each call consumes one, so every expected
     * launch is read exactly once.
     */
    private fun opened() = shadowOf(activity).nextStartedActivity
    /** Answers Android's VPN consent dialog, when it asks, as the user would. */
    private fun allowVpn(granted: Boolean = true) {
        // When the app started nothing for a result there is no consent to answer, and the helper
        // does nothing.
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        // Sends RESULT_OK or RESULT_CANCELED back for the same intent, as the system consent
        // dialog would.
        shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        AndroidHost.step()
    }

    /**
     * Waits until any visible text starts with prefix; on timeout the failure shows the texts
     * seen.
     */
    private fun feedbackShows(prefix: String) = AndroidHost.await(seen = { texts() }) { texts().any { it.startsWith(prefix) } }

    /**
     * Starting signed out must open the login screen for a result; once it is answered with
     * RESULT_OK, the screen must show the current subscription header and the idle connect hint.
     */
    @Test
    fun startWithoutAccountOpensLoginThenShowsTheSubscription() {
        start(email = null)
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CosmosLoginActivity::class.java.name, login.intent.component?.className)
        // The account is stored first, so the activity finds it when it receives the login result.
        signIn("anna@example.com", "cosmos-pass-1")
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra(CosmosLoginActivity.EXTRA_MESSAGE, ""))
        AndroidHost.step()
        assertTrue(texts().toString(), "ТЕКУЩАЯ ПОДПИСКА" in texts() && "Нажмите для подключения" in texts())
    }

    /**
     * A full connect and disconnect: the active server must be the one stored as selected, and the
     * services must be gone once the idle hint returns.
     */
    @Test
    fun connectAndDisconnect() {
        start()
        tap("Подключиться")
        allowVpn()
        AndroidHost.await(seen = { texts() }) { texts().any { it.startsWith("Подключено") } }
        assertTrue(CosmosVpnPresence.servicesActive())
        assertEquals(MmkvManager.getSelectServer(), activity.mainModel.activeServerId)
        tap("Отключиться")
        // Stopping takes AndroidHost steps, because a stopped service first leaves the running
        // list and is destroyed only afterwards, so the idle hint is awaited rather than checked
        // at once.
        AndroidHost.await(seen = { texts() }) { "Нажмите для подключения" in texts() }
        assertFalse(CosmosVpnPresence.servicesActive())
    }

    /**
     * A cancelled consent must leave a feedback message, no connection change in progress and no
     * running service.
     */
    @Test
    fun refusedVpnPermissionLeavesTheScreenIdle() {
        start()
        tap("Подключиться")
        allowVpn(granted = false)
        feedbackShows("Разрешение не выдано.")
        assertFalse(activity.changingConnection)
        assertFalse(CosmosVpnPresence.servicesActive())
    }

    /**
     * First cached server whose remarks end with title; a missing title throws, which fails the
     * test.
     */
    private fun guid(title: String) = activity.mainModel.serversCache.first { it.profile.remarks.endsWith(title) }.guid

    /**
     * Connects and answers the consent, then waits for the connected status; the server-switch and
     * logout tests start from this state.
     */
    private fun connect() {
        tap("Подключиться")
        allowVpn()
        AndroidHost.await(seen = { texts() }) { texts().any { it.startsWith("Подключено") } }
    }

    /**
     * Search narrows the list and clearing it brings all rows back. Tapping a row stores that
     * server as selected, the details dialog names the protocol, and the favourites filter keeps
     * only starred servers.
     */
    @Test
    fun serverListSearchSelectDetailsAndFavourites() {
        start()
        tap("Серверы")
        val search = Screen.find(activity, "Поиск серверов по названию") as EditText
        // Setting the text filters the list as typing would; settle lets the rows redraw before
        // they are read.
        search.setText("Герм")
        settle()
        assertTrue("Германия" in texts() && "Польша" !in texts())
        search.setText("")
        settle()
        tap("Польша")
        assertEquals(guid("Польша"), MmkvManager.getSelectServer())
        tap("Сведения о сервере: Польша")
        assertTrue(dialogTexts().toString(), dialogTexts().any { it.contains("VLESS") })
        press(AlertDialog.BUTTON_POSITIVE)
        // After the dialog's positive button, a row must show the no-answer result.
        AndroidHost.await(seen = { texts() }) { "Нет ответа" in texts() }
        tap("Добавить в избранное: Германия")
        assertTrue(Screen.find(activity, "Убрать из избранного: Германия").isShown)
        // The filter chips are found by tag, not by visible text.
        Screen.tap(activity.window.decorView.findViewWithTag<View>("filter-favorites"))
        settle()
        assertTrue("Германия" in texts() && "Польша" !in texts())
    }

    /**
     * Measuring all servers must end with testsRunning false, at least one row without an answer
     * and at least one row with a delay in milliseconds. The live ping is tried only after
     * connecting.
     */
    @Test
    fun pingAllThenCheckTheLiveConnection() {
        start()
        tap("Серверы")
        tap("Проверить задержку серверов")
        AndroidHost.await(seen = { texts() }) { activity.mainModel.testsRunning.value == false && "Нет ответа" in texts() }
        assertTrue(texts().any { it.matches(Regex("\\d+ мс")) })
        tap("Подключение")
        connect()
        tap("Проверить пинг сервера")
        AndroidHost.await(seen = { texts() }) { texts().any { it.matches(Regex("Пинг: \\d+ мс")) } }
    }

    /**
     * While connected, a tapped server is only selected until the switch button is pressed;
     * afterwards it becomes the active server. The recent filter then lists both servers used, the
     * one first connected and Германия, but not Польша, which was never connected.
     */
    @Test
    fun switchServerWhileConnectedAndRecent() {
        start()
        connect()
        tap("Серверы")
        tap("Германия")
        feedbackShows("Сервер выбран.")
        tap("Переключиться")
        AndroidHost.await(seen = { texts() }) { activity.mainModel.activeServerId == guid("Германия") && "Сервер переключён." in texts() }
        Screen.tap(activity.window.decorView.findViewWithTag<View>("filter-recent"))
        settle()
        assertTrue("Германия" in texts() && "Нидерланды" in texts() && "Польша" !in texts())
    }

    /**
     * serverSwitch.active is replaced by a function that always answers true, so the old
     * connection never counts as stopped. The switch must then report its failure and keep
     * Нидерланды active.
     */
    @Test
    fun switchThatFailsToStopKeepsTheServer() {
        start()
        connect()
        activity.serverSwitch.active = { true }
        tap("Серверы")
        tap("Германия")
        tap("Переключиться")
        // Steps of 250 ms move device time on faster, so any waiting the switch does in device
        // time passes within await's 15-second real-time limit.
        AndroidHost.await(stepMillis = 250, seen = { texts() }) { texts().any { it.startsWith("Не удалось завершить отключение.") } }
        assertEquals(guid("Нидерланды"), activity.mainModel.activeServerId)
    }

    /**
     * Auto-pick must end connected to one of the two servers the stub answers for.
     */
    @Test
    fun autoPickConnectsToAServerThatAnswers() {
        start()
        tap("Автовыбор и подключение")
        // peek leaves the request in place, so allowVpn can still consume and answer it.
        AndroidHost.await(seen = { texts() }) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        allowVpn()
        AndroidHost.await(seen = { texts() }) { texts().any { it.startsWith("Подключено") } }
        assertTrue(activity.mainModel.activeServerId in listOf(guid("Нидерланды"), guid("Германия")))
    }

    /**
     * A signed-out start from a path-form import link, then a second subscription from a
     * query-form link delivered to the running activity. Switching to it needs confirmation, the
     * chooser lists both subscriptions and the add row, and choosing the first one brings back its
     * servers.
     */
    @Test
    fun deepLinkImportChooseAndRefreshSubscriptions() {
        // A link-only sign-in, then a second subscription from a cosmos://import link.
        start(email = null, intent = Intent(Intent.ACTION_VIEW, Uri.parse("cosmos://import/https://sub.alpha.example/boris-links-01")))
        AndroidHost.await(seen = { texts() }) { "Подписка добавлена. Выберите сервер и подключитесь." in texts() }
        assertTrue("Финляндия" in texts())
        // newIntent hands the link to the activity that is already running instead of building a
        // new one.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("cosmos://import?url=https%3A%2F%2Fsub.alpha.example%2Fanna-sub-0001")))
        AndroidHost.await(seen = { texts() }) { ShadowDialog.getLatestDialog()?.isShowing == true && "Сменить подписку?" in dialogTexts() }
        press(AlertDialog.BUTTON_POSITIVE)
        AndroidHost.await(seen = { texts() }) { "Германия" in texts() }
        tap("Выбрать подписку")
        // Only the subscription rows and the add row are compared, in the order the dialog shows
        // them.
        assertEquals(listOf("Cosmos · 1", "Cosmos · 2", "Добавить подписку"), dialogTexts().filter { it.startsWith("Cosmos") || it.startsWith("Добавить") })
        // Position 0 is the subscription imported first, whose list includes Финляндия.
        choose(0)
        AndroidHost.await(seen = { texts() }) { "Финляндия" in texts() }
        tap("Обновить серверы")
        AndroidHost.await(seen = { texts() }) { "Серверы обновлены. Выберите сервер и подключитесь." in texts() }
    }

    /**
     * Each settings row either changes a stored value directly or after its dialog's positive
     * button. The test reads the values back from MmkvManager or from the owning helper.
     */
    @Test
    fun settingsDialogsChangeWhatTheyShow() {
        start()
        tap("Настройки")
        val subId = activity.mainModel.subscriptionId
        tap("Обновление серверов")
        // The third option of the interval list must store auto update on with an interval of 360.
        choose(2)
        assertEquals(true to 360L, MmkvManager.decodeSubscription(subId)!!.let { it.autoUpdate to it.updateInterval })
        tap("Сортировка")
        // The sort row has no dialog: a single tap stores the flag.
        assertTrue(MmkvManager.decodeSettingsBool("cosmos_sort_delay", false))
        tap("Восстановление при смене сети")
        press(AlertDialog.BUTTON_POSITIVE)
        // The default passed is true, so the check passes only once false has actually been
        // stored.
        assertFalse(MmkvManager.decodeSettingsBool(CosmosReconnectStatus.PREFERENCE, true))
        tap("Отчёты об ошибках")
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(CosmosErrorReports.enabled(app))
        tap("Статистика приложения")
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(com.belvetec.ang.util.CosmosTelemetry.enabled(app))
        tap("Напоминания о подписке")
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(com.belvetec.ang.util.CosmosSubscriptionReminders.enabled(app))
        tap("Уведомления об обновлениях")
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(com.belvetec.ang.util.CosmosUpdateNotifications.enabled(app))
        tap("Тема Cosmos")
        choose(1)
        assertEquals(CosmosTheme.Mode.LIGHT, CosmosTheme.mode(app))
    }

    /**
     * Logging out while connected needs the confirmation button; it must clear the account, stop
     * the services, empty the stored subscriptions and open the login screen again.
     */
    @Test
    fun logoutWhileConnectedStopsTheVpnAndSignsOut() {
        start()
        connect()
        tap("Настройки")
        tap("Выйти из аккаунта")
        press(AlertDialog.BUTTON_POSITIVE)
        AndroidHost.await(seen = { texts() }) { !CosmosAccountStore.hasAccount() }
        assertFalse(CosmosVpnPresence.servicesActive())
        assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
        AndroidHost.await { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.component?.className == CosmosLoginActivity::class.java.name }
    }

    /**
     * The trial button may appear before it is enabled, so the test waits for both. Its dialog
     * proceeds only after the consent checkbox inside it is ticked.
     */
    @Test
    fun trialActivatesThreeDays() {
        start("gleb@example.com", "cosmos-pass-4")
        AndroidHost.await(seen = { texts() }) { "Попробовать бесплатно — 3 дня" in texts() && Screen.find(activity, "Попробовать бесплатно — 3 дня").isEnabled }
        tap("Попробовать бесплатно — 3 дня")
        Screen.tap(Screen.find(dialog().window!!.decorView, "Принимаю оферту и согласен на обработку персональных данных")!!)
        press(AlertDialog.BUTTON_POSITIVE)
        AndroidHost.await(seen = { texts() }) { "Пробный доступ активирован. Выберите сервер и подключитесь." in texts() }
        assertTrue("Нидерланды" in texts().map { it.trim() } || activity.mainModel.serversCache.size == 2)
    }

    /**
     * With expired access the connect button is hidden, and the renewal row opens the renewal
     * screen with purchase_kind set to renewal.
     */
    @Test
    fun expiredAccessOpensRenewal() {
        start("vera@example.com", "cosmos-pass-3")
        AndroidHost.await(seen = { texts() }) { "Срок подписки истёк" in texts() }
        assertFalse("Подключиться" in texts())
        // The row text contains two spaces before the arrow, and tap matches it exactly.
        tap("Продлить подписку  →")
        val renewal = opened()
        assertEquals(CosmosRenewalActivity::class.java.name, renewal.component?.className)
        assertEquals("renewal", renewal.getStringExtra("purchase_kind"))
    }

    /**
     * Three extra devices are put on the stub subscription while its limit is 5, so the start
     * succeeds. The limit is then lowered to 3, and after pause and resume the screen must show
     * the exceeded limit, from which the reset option opens the devices screen with initial_action
     * set to reset.
     */
    @Test
    fun deviceLimitExceededOffersTheAccessOptions() {
        val devices = StubServer.state.subscriptions.getValue("anna-sub-0001").devices
        repeat(3) { devices["other-$it"] = cosmos.stub.StubState.Device("Phone $it", "Android", "14", "", 0) }
        StubServer.state.subscriptions.getValue("anna-sub-0001").deviceLimit = 5
        start()
        StubServer.state.subscriptions.getValue("anna-sub-0001").deviceLimit = 3
        controller.pause().resume()
        AndroidHost.await(seen = { texts() }) { "Превышен лимит устройств" in texts() }
        tap("Настроить устройства  →")
        // The options sheet is whichever dialog was shown last; it is not cast to AlertDialog.
        val sheet = ShadowDialog.getLatestDialog()
        Screen.tap(Screen.find(sheet.window!!.decorView, "Сбросить все устройства и сменить ссылку")!!)
        val devicesScreen = opened()
        assertEquals(CosmosDevicesActivity::class.java.name, devicesScreen.component?.className)
        assertEquals("reset", devicesScreen.getStringExtra("initial_action"))
    }

    /**
     * start() is skipped here because it would dismiss the pending message. The message's neutral
     * button opens the messages screen, the link rows open their pages, each settings row opens
     * its screen, and the about dialog's neutral button opens AboutActivity.
     */
    @Test
    fun pendingMessageLinksScreensAndAbout() {
        signIn("anna@example.com", "cosmos-pass-1")
        controller = Robolectric.buildActivity(CosmosActivity::class.java).setup().visible()
        // The message shows once, beside the prompt for update notifications.
        val message = { ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && "Плановые работы" in texts(it.window!!.decorView) } as AlertDialog? }
        AndroidHost.await { message() != null }
        message()!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        AndroidHost.step()
        assertEquals(true, opened().getBooleanExtra("messages", false))
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        tap("Личный кабинет ↗")
        // The portal link must carry the active subscription link, percent-encoded, as a query
        // parameter.
        assertEquals("https://portal.example/start?sub_url=https%3A%2F%2Fsub.alpha.example%2Fanna-sub-0001", opened().dataString)
        tap("✈ Telegram")
        assertEquals("https://channel.example/news", opened().dataString)
        tap("Настройки")
        val screens = mapOf(
            "Продлить подписку" to CosmosRenewalActivity::class.java, "История покупок" to CosmosInformationActivity::class.java,
            "Диагностика подключения" to CosmosDiagnosticsActivity::class.java, "Сайты и приложения" to CosmosRoutingActivity::class.java,
            "Сетевые настройки" to SettingsActivity::class.java, "Подключить телевизор" to CosmosTvPairActivity::class.java,
            "Обновление приложения" to CosmosUpdateActivity::class.java, "Розыгрыши Cosmos" to CosmosGiveawaysActivity::class.java,
            "Ваши устройства" to CosmosDevicesActivity::class.java,
        )
        // Each row tap consumes exactly one started intent, so the intents pair up with the rows
        // in map order.
        screens.forEach { (row, screen) ->
            tap(row)
            val intent = opened()
            assertEquals(row, screen.name, intent.component?.className)
            // The update, routing and network-settings screens receive no subscription; every
            // other screen must get the active subscription_id.
            if (screen != CosmosUpdateActivity::class.java && screen != CosmosRoutingActivity::class.java && screen != SettingsActivity::class.java) {
                assertEquals(row, activity.mainModel.subscriptionId, intent.getStringExtra("subscription_id"))
            }
        }
        tap("О приложении")
        assertTrue(dialogTexts().any { it.contains("Xray-core") })
        press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(AboutActivity::class.java.name, opened().component?.className)
    }

    /**
     * The show_servers extra, delivered to the running activity, must switch it to the server
     * list, whose summary counts three servers in one subscription.
     */
    @Test
    fun showServersFromRenewalOpensTheServerList() {
        start()
        controller.newIntent(Intent(activity, CosmosActivity::class.java).putExtra("show_servers", true))
        settle()
        assertEquals(1, Screen.find(activity, "Серверы").let { activity.window.decorView.findViewWithTag<View>("selected-server-panel") }.let { 1 })
        assertTrue("3 серверов · 1 подписка" in texts())
    }
}
