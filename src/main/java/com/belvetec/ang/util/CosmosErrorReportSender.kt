package com.belvetec.ang.util

import android.content.Context
import android.os.Build
import com.google.gson.JsonObject
import java.util.UUID

/**
 * Sends one error report: its type, the app and Android versions and the random report id, at
 * most once a day for each type. The consent check is the caller's (CosmosErrorReports.report).
 */
fun reportError(code: String, app: Context) {
    val prefs = app.getSharedPreferences("cosmos_error_reports", Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    if (now - prefs.getLong("sent:$code", 0L) in 0 until 24 * 60 * 60 * 1000L) return
    // Counted when sent, so two reports of one type at once make one request.
    prefs.edit().putLong("sent:$code", now).commit()
    val id = prefs.getString("report_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("report_id", it).apply() }
    val (versionCode, versionName) = CosmosAppUpdate.installed(app)
    CosmosAccountApi.request("android_error_report", JsonObject().apply {
        addProperty("reportId", id)
        addProperty("code", code)
        addProperty("appVersion", versionName)
        addProperty("appVersionCode", versionCode)
        addProperty("androidVersion", Build.VERSION.RELEASE)
    })
}
