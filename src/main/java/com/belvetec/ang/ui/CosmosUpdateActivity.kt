/*
 * Hosts the update screen: a CosmosUpdateView whose back, check and download callbacks call into a
 * CosmosUpdateState view model, and whose contents are redrawn from each report that model
 * publishes. A check is requested at creation and again on every resume, after refreshCache.
 * Download acts only when the current report says a newer release is available, and hands that
 * release's APK URL to CosmosBrowser.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class CosmosUpdateActivity : AppCompatActivity() {
    /**
     * Obtained through viewModels, so it is scoped to this activity and survives configuration
     * changes.
     */
    private val updates: CosmosUpdateState by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before any view is built.
        CosmosTheme.apply(this)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        CosmosTheme.applySystemBars(this)
        val view = CosmosUpdateView(
            context = this,
            back = { finish() },
            check = { updates.check(true) },
            download = {
                // Only offer the download when a newer release is actually available
                updates.report.value?.takeIf { it.available }?.release?.let { release ->
                    CosmosBrowser.open(
                        this,
                        release.apkUrl,
                        "\u041d\u0430 \u044d\u0442\u043e\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 \u043d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e\u0433\u043e \u0431\u0440\u0430\u0443\u0437\u0435\u0440\u0430. \u0421\u043a\u043e\u043f\u0438\u0440\u0443\u0439\u0442\u0435 \u0441\u0441\u044b\u043b\u043a\u0443, \u0441\u043a\u0430\u0447\u0430\u0439\u0442\u0435 APK \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u0438\u043b\u0438 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0435 \u0438 \u043f\u0435\u0440\u0435\u043d\u0435\u0441\u0438\u0442\u0435 \u0444\u0430\u0439\u043b \u043d\u0430 \u044d\u0442\u043e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e. \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 APK \u0438 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0432 Android. \u0423\u0434\u0430\u043b\u044f\u0442\u044c \u0442\u0435\u043a\u0443\u0449\u0443\u044e \u0432\u0435\u0440\u0441\u0438\u044e Cosmos \u043d\u0435 \u043d\u0443\u0436\u043d\u043e.",
                    )
                }
            },
        )
        // Pads the root view by the union of system bar and keyboard insets, then returns the
        // insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bar = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            v.setPadding(bar.left, bar.top, bar.right, bar.bottom)
            insets
        }
        setContentView(view)
        updates.report.observe(this) { view.render(it) }
        updates.check()
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so a fresh launch makes two check calls.
        updates.refreshCache()
        updates.check()
    }
}
