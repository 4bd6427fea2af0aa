package com.belvetec.ang.util

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.google.gson.JsonObject
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Install statistics: a random install id, the Cosmos and Android versions and the device type,
 * sent on open, then at most every 6 hours or after an update, and only while enabled.
 */
object CosmosTelemetry {
    private const val INTERVAL = 6L * 60 * 60 * 1000
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })
    private var sending = false

    private fun prefs(c: Context) = c.getSharedPreferences("cosmos_telemetry", Context.MODE_PRIVATE)

    fun enabled(c: Context) = prefs(c).getBoolean("enabled", true)

    fun setEnabled(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("enabled", value).apply()
    }

    /** Kept out of backups, so a reinstall counts as a new install. */
    private fun installId(c: Context): String {
        val file = File(c.noBackupFilesDir, "cosmos-install-id")
        file.takeIf { it.isFile }?.readText()?.takeIf { it.isNotBlank() }?.let { return it }
        return UUID.randomUUID().toString().also { file.writeText(it) }
    }

    private fun deviceType(c: Context): String = when {
        (c.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION -> "tv"
        c.resources.configuration.smallestScreenWidthDp >= 600 -> "tablet"
        else -> "phone"
    }

    fun onForeground(c: Context) {
        val app = c.applicationContext
        if (!enabled(app)) return
        val (versionCode, versionName) = CosmosAppUpdate.installed(app)
        val prefs = prefs(app)
        val now = System.currentTimeMillis()
        val due = prefs.getLong("version", -1L) != versionCode || now - prefs.getLong("sent_at", 0L) !in 0 until INTERVAL
        synchronized(this) {
            if (!due || sending) return
            sending = true
        }
        scope.launch {
            try {
                CosmosAccountApi.request("android_telemetry", JsonObject().apply {
                    addProperty("installId", installId(app))
                    addProperty("appVersion", versionName)
                    addProperty("appVersionCode", versionCode)
                    addProperty("androidVersion", Build.VERSION.RELEASE)
                    addProperty("deviceType", deviceType(app))
                })
                // Consent withdrawn while sending: nothing is recorded.
                if (enabled(app)) prefs.edit().putLong("sent_at", now).putLong("version", versionCode).apply()
            } finally {
                synchronized(this@CosmosTelemetry) { sending = false }
            }
        }
    }
}
