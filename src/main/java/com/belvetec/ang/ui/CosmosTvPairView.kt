/*
 * Builds a scrolling TV-pairing screen in one of two layouts chosen by `receiving`: one shows a
 * code with its QR image, an expiry countdown, a status line, a retry button and a new-code
 * button, and the other has an 8-digit code field, a scan button and an approve button. Every
 * button hands its key string to `action`. The caller reads `code()` and pushes state back through
 * `render`, `showMessage`, `setBusy` and `success`. All views are built in field initializers, and
 * `init` attaches only the ones its mode uses. `renderedCode` remembers the last drawn code so
 * that `render` rebuilds the QR bitmap only when the code changes.
 */
package com.belvetec.ang.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.belvetec.ang.util.CosmosTvPairApi
import com.belvetec.ang.util.QRCodeDecoder

@SuppressLint("ViewConstructor", "UseKtx")
class CosmosTvPairView(
    context: Context,
    val receiving: Boolean,
    private val action: (String) -> Unit
) : ScrollView(context) {

    /**
     * Property initializers run in declaration order, so the palette must be declared before the
     * fields below that read its colours.
     */
    private val palette = CosmosTheme.palette(context)
    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(context.dp(24), context.dp(20), context.dp(24), context.dp(32))
    }
    /**
     * The dotted text is the same placeholder that `render` restores whenever there is no live
     * code.
     */
    private val codeLabel = CodeLabel(context).apply {
        text = "···· ····"
        tag = "tv-code"
        typeface = Typeface.MONOSPACE
        gravity = Gravity.CENTER
        setTextColor(palette.ink)
        maxLines = 1
        setHorizontallyScrolling(false)
    }
    private val qrImage = ImageView(context).apply {
        tag = "tv-qr"
        contentDescription = "QR-код подключения телевизора"
        setBackgroundColor(Color.WHITE)
        setPadding(context.dp(8), context.dp(8), context.dp(8), context.dp(8))
    }
    /**
     * A polite live region lets accessibility services announce new status messages without
     * interrupting speech already in progress.
     */
    private val status = label("", 16).apply {
        tag = "tv-status"
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val expires = label("", 14).apply {
        tag = "tv-expiry"
        gravity = Gravity.CENTER
    }
    /**
     * The state-saving, freeze, personalised-learning and autofill settings keep the typed code
     * out of restored view state, keyboard learning and autofill, and LengthFilter stops input at
     * 8 characters.
     */
    private val input = EditText(context).apply {
        tag = "tv-code-input"
        hint = "8 цифр с телевизора"
        textSize = 24f
        setTextColor(palette.ink)
        setHintTextColor(palette.muted)
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(8))
        isSingleLine = true
        minimumHeight = context.dp(56)
        isSaveEnabled = false
        isSaveFromParentEnabled = false
        freezesText = false
        imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        // importantForAutofill only exists from API 26 (O), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
        }
    }
    /**
     * The same `submit` button serves both modes and sends "new" when receiving or "approve"
     * otherwise.
     */
    private val submit = button(if (receiving) "Новый код" else "Подключить телевизор", if (receiving) "new" else "approve")
    private val scan = button("Сканировать QR-код", "scan")
    /**
     * Retry starts hidden; only `render` can show it.
     */
    private val retry = button("Повторить загрузку серверов", "retry").apply { visibility = GONE }
    /**
     * Holds the code whose QR is currently drawn, and is empty when none is drawn.
     */
    private var renderedCode = ""

    init {
        tag = "tv-pair-screen"
        isFillViewport = true
        setBackgroundColor(palette.background)
        isSaveEnabled = false
        isSaveFromParentEnabled = false
        // A ScrollView holds a single child, so the column sits inside a FrameLayout that centres
        // it horizontally once `onMeasure` caps its width.
        addView(FrameLayout(context).apply { addView(column, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)) }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        column.addView(button("‹  Назад", "back"), gap(0))
        column.addView(label(if (receiving) "Подключите телевизор" else "Cosmos на телевизоре", 28, true), gap(12))
        if (receiving) {
            column.addView(label("На телефоне откройте Cosmos → Настройки → Подключить телевизор. Введите код или отсканируйте QR-код и подтвердите подключение.", 17), gap(8))
            val codeCard = LinearLayout(context).apply {
                // The screen width is read once at construction: 960 dp puts the QR beside the
                // code, while 411 dp stacks them.
                orientation = if (resources.configuration.screenWidthDp >= 600) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(context.dp(16), context.dp(16), context.dp(16), context.dp(16))
                background = shape(palette.panel)
            }
            val codePanel = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(codeLabel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                addView(expires, gap(12))
            }
            codeCard.addView(qrImage, LinearLayout.LayoutParams(context.dp(176), context.dp(176)))
            val horizontal = codeCard.orientation == LinearLayout.HORIZONTAL
            // Side by side, the panel takes the leftover width through weight 1 with a 20 dp gap;
            // stacked, it spans the full width 14 dp below the QR.
            val codePanelParams = if (horizontal) LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = context.dp(20) } else LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = context.dp(14) }
            codeCard.addView(codePanel, codePanelParams)
            column.addView(codeCard, gap(16))
            column.addView(status, gap(12))
            column.addView(retry, gap(8))
            column.addView(submit, gap(12))
            column.addView(label("Телевизор займёт одно место в лимите устройств. Вводить пароль на телевизоре не нужно.", 14), gap(12))
        } else {
            column.addView(label("Установите Cosmos на телевизор и выберите «Войти с телефона». Код появится на его экране.", 17), gap(8))
            column.addView(button("Как установить Cosmos на телевизор", "guide"), gap(12))
            column.addView(input, gap(22))
            column.addView(scan, gap(12))
            column.addView(status, gap(16))
            column.addView(submit, gap(12))
            column.addView(label("Подтверждайте только код, который видите на своём телевизоре. Будет передана выбранная подписка, пароль аккаунта не передаётся.", 14), gap(16))
        }
        // Called last, after the whole tree for the chosen mode has been attached.
        CosmosFocus.decorate(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Sets the column width before `super` so this same pass uses it, clamped to 0..980 dp; at
        // density 2, a 2400 px spec with no padding gives min(2400, 1960) = 1960 px.
        column.layoutParams.width = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0).coerceAtMost(context.dp(980))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun code(): String = input.text.toString()
    /**
     * Moves the cursor to the end of the filled text.
     */
    fun fillCode(value: String) { input.setText(value); input.setSelection(input.text.length) }
    fun showMessage(value: String) { status.text = value }
    /**
     * Only the input, submit, scan and retry are toggled; the back and guide buttons stay enabled.
     */
    fun setBusy(busy: Boolean) { input.isEnabled = !busy; submit.isEnabled = !busy; scan.isEnabled = !busy; retry.isEnabled = !busy }
    /**
     * Leaves the controls disabled and hides scan and submit, so after this only the back and
     * guide buttons remain usable.
     */
    fun success() {
        setBusy(true)
        input.text.clear()
        scan.visibility = GONE
        submit.visibility = GONE
        showMessage("Телевизор подтверждён. Он загрузит серверы автоматически — затем выберите сервер и подключитесь.")
    }

    /**
     * `busy` defaults to false, so a call without it re-enables the controls.
     */
    fun render(report: CosmosTvPairReport, busy: Boolean = false) {
        showMessage(report.message)
        setBusy(busy)
        // A code is shown only while it has seconds left and is not marked expired; otherwise the
        // placeholder, an empty expiry line and a hidden QR follow.
        val publicCode = report.code.takeIf { report.seconds > 0 && !report.expired }.orEmpty()
        // An 8-digit code "12345678" is shown as "1234 5678".
        codeLabel.text = if (publicCode.isEmpty()) "···· ····" else "${publicCode.take(4)} ${publicCode.takeLast(4)}"
        // Seconds become minutes and zero-padded seconds, so 125 gives "2:05".
        expires.text = if (publicCode.isEmpty()) "" else "Код действует ещё ${report.seconds / 60}:${(report.seconds % 60).toString().padStart(2, '0')}"
        // INVISIBLE keeps the QR's 176 dp space, so the card does not jump when the code
        // disappears, which GONE would cause.
        qrImage.visibility = if (publicCode.isEmpty()) INVISIBLE else VISIBLE
        // Repeated renders with an unchanged code keep the current bitmap instead of encoding the
        // QR again.
        if (publicCode != renderedCode) {
            renderedCode = publicCode
            if (publicCode.isEmpty()) {
                qrImage.setImageDrawable(null)
            } else {
                // The code is turned into the QR payload by `CosmosTvPairApi.qrValue` and then
                // drawn as a 512-pixel image.
                qrImage.setImageBitmap(QRCodeDecoder.createQRCode(CosmosTvPairApi.qrValue(publicCode), 512))
            }
        }
        // A non-null subscriptionUrl shows retry and hides submit, while a null one does the
        // reverse; retry also stays hidden while busy, so both can be hidden at once.
        retry.visibility = if (report.subscriptionUrl != null && !busy) VISIBLE else GONE
        submit.visibility = if (report.subscriptionUrl == null) VISIBLE else GONE
    }

    /**
     * Each button is tagged "tv-" plus its key, and a click passes that key to `action`.
     */
    private fun button(text: String, key: String) = Button(context).apply {
        this.text = text
        isAllCaps = false
        textSize = 16f
        minimumHeight = context.dp(52)
        setTextColor(palette.accent)
        background = shape(palette.panel)
        tag = "tv-$key"
        setPadding(context.dp(12), context.dp(10), context.dp(12), context.dp(10))
        setOnClickListener { action(key) }
    }

    @Suppress("SpellCheckingInspection")
    private fun label(text: String, size: Int, bold: Boolean = false) = TextView(context).apply {
        this.text = text
        textSize = size.toFloat()
        setTextColor(if (bold) palette.ink else palette.muted)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }
    /**
     * Panels get 16 dp rounded corners and a 1 dp border stroke.
     */
    private fun shape(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = context.dp(16).toFloat(); setStroke(context.dp(1), palette.border) }
    /**
     * Full-width layout params whose top margin in dp sets the spacing from the previous child.
     */
    private fun gap(top: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = context.dp(top) }
    /**
     * The result is truncated toward zero, so 24 dp at density 2.625 gives 63 px.
     */
    private fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    // Shows the code at 40sp, shrinking it when it would not fit the available width on one line.
    private class CodeLabel(context: Context) : AppCompatTextView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Every pass restarts from 40 sp, so the label can grow back once more width is
            // available.
            var size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40f, resources.displayMetrics)
            val available = MeasureSpec.getSize(widthMeasureSpec) - compoundPaddingLeft - compoundPaddingRight
            val measurer = Paint(paint).apply { textSize = size }
            val width = measurer.measureText(text.toString())
            // Shrinking happens only when the width is constrained, positive and too small, and
            // scales the size by available/width; 400 px of text at 105 px against 300 px
            // available gives 78.75 px.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && available > 0 && width > available) {
                size = size * available / width
            }
            // The size is applied in pixels before `super` so this measure pass already uses it.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
