/*
 * Tests work the app does beside its screens: the diagnostics screen over a running tunnel, the
 * update screen, the update and subscription-reminder jobs, and opt-in error reports and
 * statistics. Each test resets the host fakes and signs in against the stub server. The tests
 * watch the effects through the fake JobScheduler, the shadow NotificationManager and what the
 * stub server recorded. Notifications are checked by title, and clearing them between checks shows
 * whether a later check posts again.
 */
package com.belvetec.ang.ui

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import com.belvetec.ang.AngApplication
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.CosmosAccountAccess
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosAccountApi
import com.belvetec.ang.util.CosmosErrorReports
import com.belvetec.ang.util.CosmosReminderPolicy
import com.belvetec.ang.util.CosmosSubscriptionReminders
import com.belvetec.ang.util.CosmosTelemetry
import com.belvetec.ang.util.CosmosUpdateNotifications
import cosmos.host.AndroidHost
import cosmos.host.Screen
import cosmos.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val app get() = AngApplication.application
    private lateinit var subId: String
    /**
     * A getter, so the shadow wraps the live NotificationManager each time it is read.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun signedIn() {
        StubServer.start()
        AndroidHost.reset()
        CosmosAccountStore.beginLoginSession()
        runBlocking { CosmosAccountAccess.install(CosmosAccountApi.login("anna@example.com", "cosmos-pass-1"), CosmosAccountStore.epoch()) }
        subId = MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB)!!
    }

    @Test
    fun diagnosticsCheckEveryPartThroughTheRunningTunnel() {
        CoreServiceManager.startVService(app)
        // The screen opens only after a core is running, since its connection check goes through
        // the tunnel.
        AndroidHost.await { CoreServiceManager.runningCore != null }
        val activity = Robolectric.buildActivity(CosmosDiagnosticsActivity::class.java, Intent().putExtra("subscription_id", subId)).setup().get()
        // The retry label is taken as the sign that all checks have finished, so the tagged
        // results below are final.
        AndroidHost.await { "Проверить ещё раз" in Screen.texts(activity) }
        // Reads one check's result text by its diagnostics-<key> tag.
        val tag = { key: String -> activity.window.decorView.findViewWithTag<android.widget.TextView>("diagnostics-$key").text.toString() }
        assertTrue(tag("subscription"), tag("subscription").startsWith("Подписка получена, формат списка распознан."))
        // Only this device is registered on a three-device limit, so two places are free.
        assertEquals("Зарегистрировано 1 из 3 устройств. Свободно мест: 2.", tag("devices"))
        assertTrue(tag("connection"), tag("connection").matches(Regex("Пинг: \\d+ мс")))
        // The internet check must have ended: any text other than blank or the pending Проверяем…
        // passes.
        assertTrue(tag("internet").isNotBlank() && tag("internet") != "Проверяем…")
    }

    @Test
    fun updateFoundThenNotFound() {
        val activity = Robolectric.buildActivity(CosmosUpdateActivity::class.java).setup().get()
        AndroidHost.await { "Доступна версия 1.1.0" in Screen.texts(activity) }
        assertTrue(Screen.texts(activity).any { it.contains("• Быстрее подбираем сервер") })
        Screen.tap(activity, "Скачать новую версию  ↗")
        // The download button starts a view intent for the release APK address.
        assertEquals("https://download.primary.example/android/cosmos-1.1.0.apk", shadowOf(activity).nextStartedActivity.dataString)
        // A stub release with versionCode 1 is no newer than the installed build, so the next
        // check finds no update.
        StubServer.state.release!!.addProperty("versionCode", 1)
        // The remote config, fetched beside the release, breaks off mid-body; the check still ends.
        StubServer.state.dropping += "config-a.example"
        Screen.tap(activity, "Проверить обновления")
        AndroidHost.await { "Установлена актуальная версия" in Screen.texts(activity) }
    }

    @Test
    fun updateNotificationOncePerVersion() = runBlocking {
        // synchronize leaves exactly one pending job for update checks.
        CosmosUpdateNotifications.synchronize(app)
        assertEquals(1, app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.size)
        // The first check posts a notification for 1.1.0; once notifications are cleared, a second
        // check posts none, so each version is announced once.
        CosmosUpdateNotifications.check(app)
        assertEquals("Доступна версия Cosmos 1.1.0", notifications.allNotifications.single().extras.getString("android.title"))
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        CosmosUpdateNotifications.check(app)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun reminderDueOnlyNearTheEndOfTheTerm() = runBlocking {
        // One job is scheduled, and with the term still far from its end the first check posts
        // nothing.
        CosmosSubscriptionReminders.synchronize(app)
        assertEquals(1, app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.size)
        CosmosSubscriptionReminders.check(app)
        assertTrue(notifications.allNotifications.isEmpty())
        // The service now reports 60 hours left, which the stored 30-day term does not know yet.
        StubServer.state.subscriptions.getValue("anna-sub-0001").expire = StubServer.state.now() + 60 * 60 * 60
        CosmosSubscriptionReminders.check(app)
        assertEquals("Подписка Cosmos закончится через 3 дня", notifications.allNotifications.single().extras.getString("android.title"))
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // A second check within the same reminder posts nothing.
        CosmosSubscriptionReminders.check(app)
        assertTrue(notifications.allNotifications.isEmpty())
        // Half a day left is a later stage, so a new reminder posts, this time the ends-today
        // title.
        StubServer.state.subscriptions.getValue("anna-sub-0001").expire = StubServer.state.now() + CosmosReminderPolicy.DAY / 2
        CosmosSubscriptionReminders.check(app)
        assertEquals("Подписка Cosmos заканчивается сегодня", notifications.allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun reportsAndStatisticsOnlyWithConsent() {
        // Nothing has enabled error reports yet and statistics are switched off, so neither call
        // may send.
        CosmosErrorReports.report(app, "no_internet")
        CosmosTelemetry.setEnabled(app, false)
        CosmosTelemetry.onForeground(app)
        // A fixed wait, since there is no event to await when nothing should arrive.
        Thread.sleep(500)
        assertTrue(StubServer.state.reports.isEmpty() && StubServer.state.telemetry.isEmpty())
        CosmosErrorReports.setEnabled(app, true)
        CosmosErrorReports.report(app, "no_internet")
        CosmosTelemetry.setEnabled(app, true)
        CosmosTelemetry.onForeground(app)
        AndroidHost.await { StubServer.state.reports.isNotEmpty() && StubServer.state.telemetry.isNotEmpty() }
        // After consent, one report with its code and one statistics record with the device type
        // reach the stub.
        assertEquals("no_internet", StubServer.state.reports.single()["code"].asString)
        assertEquals("phone", StubServer.state.telemetry.single()["deviceType"].asString)
        // Within a day the same type is not reported again.
        CosmosErrorReports.report(app, "no_internet")
        // Waits again for the same reason, then the report count must still be one.
        Thread.sleep(500)
        assertEquals(1, StubServer.state.reports.size)
    }
}
