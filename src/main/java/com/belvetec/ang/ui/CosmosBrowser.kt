/*
 * Opens a URL in an external viewer through an ACTION_VIEW intent. When no activity can handle it,
 * or the launch is refused, it shows an explanatory dialog instead. The dialog can copy the URL to
 * the clipboard, so the user can still open it by hand.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

internal object CosmosBrowser {

    /**
     * A non-null unavailableMessage replaces the built-in fallback text shown in the dialog.
     */
    fun open(activity: Activity, url: String, unavailableMessage: String? = null) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // Only these two exceptions fall back to the dialog; any other exception reaches the
            // caller.
            unavailable(activity, url, unavailableMessage)
        } catch (e: SecurityException) {
            unavailable(activity, url, unavailableMessage)
        }
    }

    private fun unavailable(activity: Activity, url: String, message: String?) {
        // A dialog needs a live window, so for a finishing or destroyed activity the failure is
        // dropped silently.
        if (activity.isFinishing || activity.isDestroyed) return
        val detail = message ?: "На этом устройстве не удалось открыть страницу. Откройте Cosmos или vpnportal.example на телефоне и войдите в тот же аккаунт, чтобы продолжить. Если счёт уже создан, проверьте его — повторно платить не нужно. После оплаты вернитесь сюда и обновите данные.\n\nМожно также скопировать ссылку и открыть её в браузере. Личную ссылку не передавайте другим людям."
        AlertDialog.Builder(activity)
            .setTitle("Браузер недоступен")
            .setMessage(detail)
            .setPositiveButton("Понятно", null)
            .setNeutralButton("Копировать ссылку") { _, _ ->
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                // If the service lookup yields no ClipboardManager, tapping the button does
                // nothing and no toast appears.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Cosmos", url))
                    Toast.makeText(activity, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }
}
