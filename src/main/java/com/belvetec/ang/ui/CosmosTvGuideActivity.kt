/*
 * Shows the Android TV install guide as a full-screen view and maps that view's string actions
 * onto activity behaviour. "back" and "ready" close the screen, "copy" puts DOWNLOAD_PAGE on the
 * clipboard, and "download" opens it through CosmosBrowser with a fallback hint text.
 */
package com.belvetec.ang.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class CosmosTvGuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // CosmosTheme.apply runs before super.onCreate, so it comes ahead of any view creation in
        // this activity.
        CosmosTheme.apply(this)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        CosmosTheme.applySystemBars(this)

        // Action strings other than the four handled here are ignored.
        val root = CosmosTvGuideView(this) { action ->
            when (action) {
                "back" -> finish()
                "ready" -> finish()
                "copy" -> {
                    // The safe cast means a missing clipboard service skips the copy, but the
                    // toast still shows.
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
                    clipboard?.setPrimaryClip(ClipData.newPlainText("Скачать Cosmos для Android TV", DOWNLOAD_PAGE))
                    Toast.makeText(this, "Адрес tv-download.example скопирован", Toast.LENGTH_SHORT).show()
                }
                "download" -> CosmosBrowser.open(
                    this,
                    DOWNLOAD_PAGE,
                    "Откройте tv-download.example в браузере телевизора или компьютера и скачайте APK Cosmos. Если браузера на телевизоре нет, используйте способ с USB-флешкой из инструкции."
                )
            }
        }
        // Padding the root by the system-bar insets keeps the guide out from under the status and
        // navigation bars. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        setContentView(root)
    }

    companion object {
        /**
         * One address shared by both the copy and download actions.
         */
        const val DOWNLOAD_PAGE = "https://tv-download.example/"
    }
}
