/*
 * Records error reports only with the user's consent and sends them in the background, and keeps
 * consent, pending-crash flags, per-type send times and the report id in one preferences file.
 * install wraps the default uncaught-exception handler in the main process so a crash leaves a
 * flag tagged with the installed version code. foreground turns that flag into an
 * "unexpected_error" report on the next start, but only if the version has not changed. report
 * filters by code and consent and launches reportError, which limits each type to once a day and
 * registers its network call under lock. That registration lets setEnabled(false) cancel any call
 * still in flight.
 */
package com.belvetec.ang.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Call

object CosmosErrorReports {
    const val explanation = "С вашего согласия Cosmos отправляет только тип ошибки, версию приложения и Android, а также случайный идентификатор отчётов. Без текста исключений, журналов, почты, ссылок подписки, адресов серверов и истории посещений. Повтор одного типа учитывается не чаще раза в день. Можно отключить в любой момент."
    /**
     * report accepts only these codes and silently drops any other.
     */
    val codes = setOf("no_internet", "subscription_expired", "device_limit", "server_unavailable", "vpn_start_failed", "subscription_refresh_failed", "payment_status_failed", "unexpected_error")
    // Failures while sending a report are dropped silently.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })
    /**
     * Guards calls and installed, and orders consent changes against call registration in
     * reportError.
     */
    private val lock = Any()
    private val calls = mutableSetOf<Call>()
    private var installed = false

    private fun prefs(c: Context) = c.getSharedPreferences("cosmos_error_reports", Context.MODE_PRIVATE)
    fun enabled(c: Context) = prefs(c).getBoolean("consent", false)
    /**
     * crash_pending is dropped on every change, so a crash recorded before consent was toggled is
     * never reported. Withdrawing consent cancels in-flight calls and clears every key, including
     * the send times and report_id, so a later opt-in starts with a fresh id.
     */
    fun setEnabled(c: Context, value: Boolean) = synchronized(lock) {
        prefs(c).edit().putBoolean("consent", value).remove("crash_pending").commit()
        if (!value) {
            calls.forEach { it.cancel() }
            prefs(c).edit().clear().commit()
        }
    }

    fun install(c: Context) {
        synchronized(lock) {
            // A null name, when the process is not listed, fails the check below, so nothing is
            // installed.
            val process = if (Build.VERSION.SDK_INT >= 28) Application.getProcessName() else (c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() }?.processName
            // Only the process named after the package installs. Other processes return without
            // setting installed, and a repeat call in the main process is a no-op.
            if (installed || process != c.packageName) return
            installed = true
            // Chain to the previous default handler instead of replacing it.
            val app = c.applicationContext
            val previous = Thread.getDefaultUncaughtExceptionHandler() ?: return
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                runCatching {
                    // commit writes before the process dies. runCatching ensures the previous
                    // handler still runs even if recording fails.
                    if (enabled(app)) prefs(app).edit().putBoolean("crash_pending", true).putLong("crash_version", CosmosAppUpdate.installed(app).first.toLong()).commit()
                }
                previous.uncaughtException(thread, error)
            }
        }
    }

    fun foreground(c: Context) {
        if (!enabled(c) || !prefs(c).getBoolean("crash_pending", false)) return
        // A missing version (-1) or a failed lookup counts as different. For example, a crash on
        // 41 followed by an update to 42 clears the flag with no report.
        val sameVersion = runCatching { prefs(c).getLong("crash_version", -1) == CosmosAppUpdate.installed(c).first.toLong() }.getOrDefault(false)
        // The flag is cleared in every case, so each crash yields at most one report.
        prefs(c).edit().remove("crash_pending").remove("crash_version").apply()
        if (sameVersion) report(c, "unexpected_error")
    }

    fun report(c: Context, code: String) {
        val app = c.applicationContext
        if (code !in codes || !enabled(app)) return
        scope.launch { reportError(code, app) }
    }

    /**
     * Sends one error report: its type, the app and Android versions and the random report id, at
     * most once a day for each type. Consent is checked by report, and again once the call exists.
     */
    private fun reportError(code: String, app: Context) {
        val prefs = prefs(app)
        val now = System.currentTimeMillis()
        // The report is skipped when the time since the last send falls in [0, 86,400,000) ms. For
        // example, a send one hour later (3,600,000) is skipped. On the first send the stored
        // value is 0, and a clock set backwards gives a negative gap, so both send.
        if (now - prefs.getLong("sent:$code", 0L) in 0 until 24 * 60 * 60 * 1000L) return
        // Counted when sent, so two reports of one type at once make one request.
        prefs.edit().putLong("sent:$code", now).commit()
        // The id is created on first send and kept until consent is withdrawn.
        val id = prefs.getString("report_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("report_id", it).apply() }
        val (versionCode, versionName) = CosmosAppUpdate.installed(app)
        var sending: Call? = null
        try {
            CosmosAccountApi.request("android_error_report", JsonObject().apply {
                addProperty("reportId", id)
                addProperty("code", code)
                addProperty("appVersion", versionName)
                addProperty("appVersionCode", versionCode)
                addProperty("androidVersion", Build.VERSION.RELEASE)
            }) { call ->
                // Registered under the consent lock: consent withdrawn before this point cancels
                // the call here, and withdrawn later, in setEnabled.
                synchronized(lock) {
                    sending = call
                    calls += call
                    if (!enabled(app)) call.cancel()
                }
            }
        } finally {
            // Unregisters the call even if the request throws; if the callback never ran, sending
            // is null.
            synchronized(lock) { sending?.let(calls::remove) }
        }
    }
}
