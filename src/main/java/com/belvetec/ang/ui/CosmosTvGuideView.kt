/*
 * Builds an in-code, scrollable guide screen that explains how to install the Cosmos APK on a TV
 * and then link a subscription from a phone. Everything is stacked into one vertical column: a
 * back button, a heading, several rounded text cards and a closing primary button. The view
 * navigates nowhere itself; each button hands a short key to the `action` callback supplied by the
 * caller. `onMeasure` caps the column width so the text stays readable on wide TV screens.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The `action` callback receives one of the keys "back", "download", "copy" or "ready", which are
 * the only keys the buttons in `init` pass.
 */
class CosmosTvGuideView(
    context: Context,
    private val action: (String) -> Unit
) : ScrollView(context) {
    private val palette = CosmosTheme.palette(context)
    /**
     * Holds every element of the guide; `card` and `button` append to it, and `onMeasure`
     * overwrites its layout width before each measure pass.
     */
    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(16), dp(20), dp(32))
    }

    init {
        // Lets the child stretch to the viewport height when the guide is shorter than the screen,
        // instead of wrapping its content.
        isFillViewport = true
        setBackgroundColor(palette.background)
        // ScrollView holds one child, so the column sits in a full-width FrameLayout that centres
        // it once onMeasure caps its width.
        addView(FrameLayout(context).apply { addView(column, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)) }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // The order of the add calls in this block is the on-screen order, from top to bottom.
        button(column, "‹  Назад", "back")
        column.addView(text("Как установить Cosmos на ТВ", 28, true), gap(20))
        column.addView(text("Сначала установите приложение на телевизор, затем подключите подписку с телефона.", 17), gap(8))

        card("Проверьте телевизор", "Подойдёт Android TV или Google TV с Android 7 и новее, где разрешена установка APK. Систему можно посмотреть в настройках телевизора, в разделе «Об устройстве».\n\nНа Samsung с Tizen и LG с webOS этот APK не установится. Для них нужна отдельная приставка Android TV / Google TV, подключённая по HDMI.")
        // `card` returns the panel it has already added to the column, so these two buttons land
        // inside that card, below its body text.
        card("Один адрес для скачивания", "apk-download.example\n\nНа этой странице всегда доступен актуальный APK Cosmos. Выбирайте универсальную версию (universal), если предложено несколько файлов. Кнопка ниже откроет страницу на текущем устройстве — автоматически на телевизор файл не переносится.").apply {
            button(this, "Открыть страницу скачивания ↗", "download", true)
            button(this, "Копировать адрес", "copy")
        }
        card("Способ 1 · Через браузер телевизора", "1. Откройте браузер на телевизоре. Если его нет, установите доступный для вашей модели браузер из магазина приложений или используйте USB-способ ниже.\n\n2. Введите в адресную строку apk-download.example и нажмите кнопку скачивания APK.\n\n3. Откройте скачанный файл .apk в разделе «Загрузки» браузера или файлового менеджера.\n\n4. Разрешите установку, если телевизор попросит, и нажмите «Установить». Дождитесь завершения и выберите «Открыть».")
        card("Способ 2 · Через USB-флешку", "Подойдёт, если телевизор поддерживает USB-накопители.\n\n1. На компьютере откройте apk-download.example, скачайте APK и скопируйте файл .apk на флешку. Распаковывать его не нужно.\n\n2. Вставьте флешку в телевизор. Откройте её через файловый менеджер. Если его нет, установите доступный для телевизора файловый менеджер из магазина приложений.\n\n3. Выберите APK Cosmos, разрешите установку при запросе и нажмите «Установить», затем «Открыть».")
        card("Если установка запрещена", "В сообщении телевизора нажмите «Настройки» и разрешите установку для того браузера или файлового менеджера, которым открыли APK. Затем вернитесь назад и снова откройте файл.\n\nПункт может называться «Установка неизвестных приложений» или «Неизвестные источники» и находиться в разделе «Приложения», «Специальный доступ» либо «Безопасность и ограничения». Названия зависят от модели. После установки разрешение можно отключить.\n\nЕсли пункт отсутствует или заблокирован, проверьте инструкцию производителя: не все телевизоры и профили разрешают установку APK. Отключать Play Защиту для этой инструкции не требуется.")
        card("Теперь подключите подписку", "1. Откройте Cosmos на телевизоре и выберите «Войти с телефона». Появятся 8 цифр и QR-код.\n\n2. На Android-телефоне войдите в актуальную версию Cosmos и выберите нужную подписку. Откройте «Настройки → Подключить телевизор».\n\n3. Введите код с экрана телевизора или нажмите «Сканировать QR-код». Подтвердите подключение. QR — это вход, он не устанавливает приложение.\n\n4. На телевизоре дождитесь загрузки серверов, выберите сервер и нажмите кнопку подключения. Подтвердите системный запрос VPN.\n\nКод действует 10 минут. Если он истёк, выберите «Новый код» на телевизоре. Телевизор занимает одно место в лимите устройств; при заполненном лимите откройте «Ваши устройства» на телефоне.")
        card("Если что-то не получается", "Нет значка Cosmos: откройте настройки телевизора → «Приложения» → Cosmos → «Открыть».\n\nФайл не открывается или установка не завершена: проверьте свободное место, версию Android и скачайте универсальный APK заново с apk-download.example.\n\nCosmos уже установлен: установите новую версию поверх старой, чтобы сохранить подписку и настройки.\n\nПодписка подключена, но VPN не запускается: разрешите запрос VPN, отключите другой активный VPN и откройте «Диагностика подключения» в Cosmos.")
        button(column, "Готово, перейти к вводу кода", "ready", true)
        // Runs only after the whole tree is built, so every button and card already exists when it
        // is called.
        CosmosFocus.decorate(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Column takes the available width, capped at 800dp.
        val available = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // Setting the width before `super.onMeasure` means the child is measured with the capped
        // value. For example, 1920px at density 2 gives a 1600px cap, so a 1600px column is
        // centred. At 1080px and density 2.625 the cap is 2100px, so the column keeps all 1080px.
        // `coerceAtLeast(0)` stops the width going negative when padding is larger than the
        // measured size.
        column.layoutParams.width = available.coerceAtLeast(0).coerceAtMost(dp(800))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Builds a padded panel with a bold title and muted body text 10dp below it, appends it to the
     * column 16dp under the previous item, and returns the panel.
     */
    private fun card(title: String, body: String) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(18), dp(18), dp(18))
        background = shape(palette.panel)
        addView(text(title, 20, true), gap(0))
        addView(text(body, 16), gap(10))
        column.addView(this, gap(16))
    }

    /**
     * Primary buttons get accent fill with `onAccent` text; other buttons get the `selected` fill
     * with accent text. The tag "tv-guide-<key>" makes each button findable by tag, and a click
     * forwards `key` unchanged.
     */
    private fun button(parent: LinearLayout, label: String, key: String, primary: Boolean = false) {
        parent.addView(Button(context).apply {
            text = label; textSize = 16f; isAllCaps = false; minimumHeight = dp(52); setPadding(dp(14), dp(12), dp(14), dp(12))
            setTextColor(if (primary) palette.onAccent else palette.accent)
            background = shape(if (primary) palette.accent else palette.selected)
            tag = "tv-guide-$key"
            setOnClickListener { action(key) }
        }, gap(12))
    }

    /**
     * Bold text uses the `ink` colour and plain text uses `muted`, so the `bold` flag also picks
     * between heading and body colour; 3dp of extra line spacing is added.
     */
    private fun text(value: String, size: Int, bold: Boolean = false) = TextView(context).apply {
        text = value; textSize = size.toFloat(); setTextColor(if (bold) palette.ink else palette.muted); setLineSpacing(dp(3).toFloat(), 1f)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Shared by cards and buttons: an 18dp corner radius with a 1dp border in the palette's
     * `border` colour.
     */
    private fun shape(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(18).toFloat(); setStroke(dp(1), palette.border) }
    /**
     * Every child in this view is laid out full width with wrap-content height, and only its top
     * margin changes.
     */
    private fun gap(top: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }
    /**
     * Truncates toward zero, so dp(18) at density 2.625 gives 47.25, which becomes 47px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
