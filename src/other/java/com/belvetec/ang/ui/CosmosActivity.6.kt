package com.belvetec.ang.ui

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosErrorReports
import com.belvetec.ang.util.CosmosGiveaways
import com.belvetec.ang.util.CosmosServerPresentation
import com.belvetec.ang.util.CosmosSubscriptionReminders
import com.belvetec.ang.util.CosmosUpdateNotifications

/**
 * Handles the main screen's string actions: connection control, server tests, subscriptions,
 * settings dialogs and navigation.
 */
class CosmosActivity : HelperBaseActivity() {
    companion object {
        private const val FAVORITE_ACTION = "favorite"
        private const val SERVER_DETAILS_ACTION = "server_details"
        private const val SORT_BY_DELAY = "cosmos_sort_delay"
    }

    // Cached per-server summaries and favorite fingerprints; cleared on refresh.
    private val summaries = mutableMapOf<String, CosmosServerPresentation.Summary>()
    private val favoriteFingerprints = mutableMapOf<String, String>()
    /**
     * While this is set, diagnostics and logout are not started.
     */
    private var changingConnection = false

    fun handleAction(action: String) {
        // While logout is in progress every action is ignored, including ones that only open
        // screens or dialogs.
        if (getLogoutState().busy.value == true) return
        when {
            // Prefixed actions carry a payload after the colon and are matched before the plain
            // action names. The text after the prefix is passed on unchanged.
            action.startsWith("$SERVER_DETAILS_ACTION:") ->
                showServerDetails(action.removePrefix("$SERVER_DETAILS_ACTION:"))

            action.startsWith("$FAVORITE_ACTION:") -> {
                // Favorites cannot change while an import or account request is running.
                if (getImportState().busy.value == true || getAccountState().busy.value == true) return
                val guid = action.removePrefix("$FAVORITE_ACTION:")
                val server = getMainModel().serversCache.firstOrNull {
                    // Only a server from the current subscription can be toggled. A guid from
                    // another subscription, or one no longer cached, is silently ignored.
                    it.guid == guid && it.profile.subscriptionId == getMainModel().subscriptionId
                } ?: return
                // Favorites are stored per subscription, so the same key in another subscription
                // is a separate entry.
                getFavorites().toggle(server.profile.subscriptionId, favoriteKey(server))
                refresh()
            }

            else -> when (action) {
                "tv_pair" -> startActivity(Intent(this, CosmosTvPairActivity::class.java)
                    .putExtra("subscription_id", currentSubscription()?.guid.orEmpty()))

                "connect" -> when {
                    // Order matters here. A running VPN is always toggled, which stops it before
                    // any other check. Without a subscription, an existing account goes to renewal
                    // before the empty server list can open the import dialog.
                    vpnRunning() -> toggleVpn()
                    currentSubscription() == null && CosmosAccountStore.hasAccount() -> openRenewal()
                    getMainModel().serversCache.isEmpty() -> showImportDialog()
                    else -> toggleVpn()
                }

                "check" -> if (vpnRunning()) getMainModel().testCurrentServerRealPing()

                "refresh" -> if (editingAllowed()) {
                    // A pending device reset takes priority, and no refresh happens until it is
                    // handled.
                    if (deviceResetPending()) openDeviceReset()
                    else {
                        // Both caches are emptied before reloading, so summaries and favorite
                        // fingerprints are rebuilt from fresh data.
                        summaries.clear(); favoriteFingerprints.clear()
                        val entry = currentSubscription()
                        if (entry != null) getImportState().update(entry, false)
                        else if (CosmosAccountStore.hasAccount()) getAccountState().refresh()
                        // Devices are refreshed in both branches, even when there is neither a
                        // subscription nor an account.
                        refreshDevices(true)
                    }
                }

                "renew" -> openRenewal()

                "access_options" -> openAccessOptions()

                "access_refresh" -> refreshDevices(true)

                "device_limit" -> openRenewal(true)

                "routing" -> {
                    startActivity(Intent(this, CosmosRoutingActivity::class.java))
                }

                "best" -> if (accessAllowsConnection()) {
                    if (getMainModel().autoSelecting.value == true) {
                        getMainModel().cancelCosmosTests()
                        showFeedback("Автовыбор остановлен.")
                    } else if (editingAllowed(true) && getMainModel().serversCache.isNotEmpty()) {
                        getMainModel().testAllRealPing(autoPickScope())
                        // This is checked again after starting because testAllRealPing may not
                        // switch auto-selection on. The hint is shown only when selection actually
                        // started.
                        if (getMainModel().autoSelecting.value == true) {
                            showFeedback("Подбираем сервер — до 8 секунд. Можно отменить подбор или выбрать сервер вручную.")
                        }
                    }
                }

                "auto" -> if (editingAllowed()) {
                    val entry = currentSubscription() ?: return showImportDialog()
                    val options = longArrayOf(0, 60, 360, 1440)
                    val labels = arrayOf("Выключено", "Каждый час", "Каждые 6 часов", "Раз в сутки")
                    // Intervals that are not one of the presets fall back to the hourly option.
                    val selected = if (entry.subscription.autoUpdate) {
                        // An interval of 0 with auto-update on also lands on the hourly option.
                        // For example, 120 is not a preset, so indexOf gives -1, which is raised
                        // to 1. The preset values 60, 360 and 1440 match the hourly, 6-hour and
                        // daily labels.
                        options.indexOf(entry.subscription.updateInterval).coerceAtLeast(1)
                    } else 0
                    AlertDialog.Builder(this)
                        .setTitle("Обновление серверов")
                        .setSingleChoiceItems(labels, selected) { dialog, mode ->
                            dialog.dismiss(); intervalChosen(entry, options, dialog, mode)
                        }
                        .setNegativeButton("Отмена", null).show()
                }

                "ping" -> {
                    // The same action stops a running check instead of starting a new one.
                    if (getMainModel().testsRunning.value == true) {
                        getMainModel().cancelCosmosTests()
                        showFeedback("Проверка остановлена.")
                    } else if (editingAllowed() && getMainModel().serversCache.isNotEmpty()) {
                        showFeedback("Проверяем задержку. Результаты появятся рядом с серверами.")
                        getMainModel().testAllRealPing()
                    }
                }

                "purchases" -> openInformation(false)
                "devices" -> openDevices()
                "devices_reset" -> openDevices("reset")
                "giveaways" -> startActivity(Intent(this, CosmosGiveawaysActivity::class.java)
                    .putExtra("subscription_id", currentSubscription()?.guid.orEmpty())
                    .putExtra("giveaway_id", getGiveawayState().screen.value?.items
                        ?.let(CosmosGiveaways::featured)?.id))
                "messages" -> openInformation(true)

                "updates" -> startActivity(Intent(this, CosmosUpdateActivity::class.java))

                "update_notifications" -> AlertDialog.Builder(this)
                    .setTitle("Уведомления об обновлениях")
                    .setMessage("Одно уведомление для каждой новой версии. Нажмите на него, чтобы посмотреть изменения и скачать APK. Фоновая проверка — примерно раз в 6 часов; Android может отложить её для экономии батареи.")
                    .setPositiveButton(if (CosmosUpdateNotifications.enabled(this) && CosmosUpdateNotifications.permitted(this)) "Отключить" else "Включить") { _, _ ->
                        CosmosUpdateNotifications.toggle(this, null, 0)
                    }
                    .setNegativeButton("Закрыть", null)
                    .show()
                "trial" -> showTrialDialog()
                "error_reports" -> AlertDialog.Builder(this)
                    .setTitle("Отчёты об ошибках")
                    .setMessage("С вашего согласия Cosmos отправляет только тип ошибки, версию приложения и Android, а также случайный идентификатор отчётов. Без текста исключений, журналов, почты, ссылок подписки, адресов серверов и истории посещений. Повтор одного типа учитывается не чаще раза в день. Можно отключить в любой момент.")
                    .setPositiveButton(if (CosmosErrorReports.enabled(this)) "Отключить" else "Согласен, включить") { _, _ ->
                        CosmosErrorReports.toggle(this, null, 0)
                    }
                    .setNegativeButton("Закрыть", null)
                    .show()

                "reminders" -> AlertDialog.Builder(this)
                    .setTitle("Напоминания о подписке")
                    .setMessage("Уведомим за 3 дня и в последние сутки — по одному разу за срок подписки. Перед уведомлением проверим актуальный срок через интернет. Android может задержать уведомление в режиме экономии батареи.")
                    .setPositiveButton(if (CosmosSubscriptionReminders.enabled(this)) "Отключить" else "Включить") { _, _ ->
                        CosmosSubscriptionReminders.toggle(this, null, 0)
                    }
                    .setNegativeButton("Закрыть", null)
                    .show()
                "telemetry" -> showTelemetrySettings()
                "diagnostics" -> if (!changingConnection &&
                    getImportState().busy.value != true && getAccountState().busy.value != true) {
                    // Running tests are cancelled before diagnostics opens.
                    getMainModel().cancelCosmosTests()
                    startActivity(Intent(this, CosmosDiagnosticsActivity::class.java)
                        .putExtra("subscription_id", getMainModel().subscriptionId))
                }
                "advanced" -> if (editingAllowed()) {
                    startActivity(Intent(this, SettingsActivity::class.java))
                }

                "sort" -> {
                    // This flips the stored flag. Since it defaults to false, the first press
                    // turns on sorting by delay.
                    MmkvManager.encodeSettings(SORT_BY_DELAY, !MmkvManager.decodeSettingsBool(SORT_BY_DELAY, false))
                    refresh()
                }

                "theme" -> AlertDialog.Builder(this).setTitle("Оформление Cosmos")
                    .setSingleChoiceItems(CosmosTheme.Mode.entries.map { it.title }.toTypedArray(),
                        CosmosTheme.mode(this).ordinal) { dialog, mode ->
                        dialog.dismiss(); themeChosen(dialog, mode)
                    }.setNegativeButton("Закрыть", null).show()

                "about" -> showAbout()
                "cabinet" -> openCabinet()

                "add" -> showImportDialog()

                "provider" -> if (editingAllowed()) showSubscriptions()

                "news" -> CosmosBrowser.open(this, "https://channel.example/news")
                "server_connect" -> connectSelectedServer()

                "recovery" -> AlertDialog.Builder(this).setTitle("Восстановление при смене сети")
                    .setMessage("При смене Wi-Fi и мобильной сети Cosmos сохранит выбранный сервер и проверит восстановление связи. После ручного отключения подключение не запускается снова.")
                    .setPositiveButton(if (MmkvManager.decodeSettingsBool(
                            "cosmos_auto_reconnect", true))
                        "Выключить" else "Включить") { dialog, _ ->
                        dialog.dismiss(); reconnectChosen(dialog, 0)
                    }
                    .setNegativeButton("Закрыть", null).show()

                "logout" -> {
                    // Logout is refused without feedback while an import, account, trial or
                    // connection change is busy.
                    if (getImportState().busy.value == true || getAccountState().busy.value == true) return
                    if (getTrialState().presentation.value?.busy == true) return
                    if (changingConnection) return
                    AlertDialog.Builder(this)
                        .setTitle("Выйти из аккаунта?")
                        .setMessage("Подключение остановится. Сохранённые подписки и серверы будут удалены только с этого устройства. Купленная подписка останется — можно войти снова по ссылке или почте и паролю.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Выйти") { dialog, mode -> dialog.dismiss(); logoutConfirmed(dialog, mode) }
                        .show()
                }
            }
        }
    }

}
