/*
 * A two-stage sign-up screen is built entirely in code. At the form stage it collects email,
 * password, confirmation and consent; at the code stage it asks for a six-digit code sent by
 * email. submit() validates the current stage, turns on busy mode and hands the data to onStart or
 * onVerify. The caller then moves the screen on with showCode, showForm, showError and
 * setBusy(false). selectedStage and busy are the shared state read by the click handlers,
 * updateStage and updateSubmit. Field text is cleared on every stage change and is kept out of
 * saved instance state.
 */
package com.belvetec.ang.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The constructor takes callbacks besides the Context, so the view can only be created from code,
 * not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class CosmosRegistrationView(
    context: Context,
    private val onStart: (String, String) -> Unit,
    private val onVerify: (String) -> Unit,
    private val onBack: () -> Unit,
    private val onTerms: () -> Unit,
    private val onPrivacy: () -> Unit,
    private val onRestart: () -> Unit = {}
) : LinearLayout(context) {

    // These colour fields must stay above the widget fields: property initializers run in order,
    // and field(), button() and label() read ink, muted, accent, panel and stroke while the
    // widgets are being built.
    private val palette = CosmosTheme.palette(context)
    private val ink = palette.ink
    private val muted = palette.muted
    private val accent = palette.accent
    private val panel = palette.panel
    private val stroke = palette.border

    private val email = field("name@example.com", "email").apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        contentDescription = "Почта"
    }
    private val password = field("Придумайте пароль", "password", password = true)
    private val confirm = field("Повторите пароль", "confirm", password = true)
    // The length filter stops typing past six characters, but submit() still requires exactly six
    // digits, so a shorter entry is rejected there.
    private val code = field("000000", "code").apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(6))
        gravity = Gravity.CENTER
        letterSpacing = 0.30f
        textSize = 24f
        contentDescription = "Код из письма, 6 цифр"
        imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
    }
    // State saving is off so that a restored view never comes back with the box already ticked;
    // showForm() also unticks it.
    private val consent = CheckBox(context).apply {
        text = "Принимаю оферту и согласен на обработку персональных данных"
        tag = "registration-consent"
        setTextColor(ink)
        textSize = 13f
        buttonTintList = ColorStateList.valueOf(accent)
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(56)
        isChecked = false
        isSaveEnabled = false
        isSaveFromParentEnabled = false
    }

    private val form = column().apply { tag = "registration-form" }
    private val verification = column().apply { tag = "registration-verification" }
    private val recipient = label("", 16, ink, true).apply {
        tag = "registration-recipient"
        isSaveEnabled = false
        isSaveFromParentEnabled = false
    }
    private val title = label("Создать аккаунт", 27, ink, true)
    private val subtitle = label(
        "Один аккаунт для приложения и личного кабинета Cosmos.",
        14,
        muted
    )
    // Stays hidden until showError() gets a non-blank message; the polite live region lets
    // accessibility services announce each new error.
    private val error = label("", 13, palette.error).apply {
        tag = "registration-error"
        visibility = GONE
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val submit = button("Получить код", "submit", primary = true) { submit() }
    // Ignored while busy; the fields are cleared before control passes to onBack.
    private val back = button("Уже есть аккаунт? Войти", "back") {
        if (!busy) {
            wipeFields()
            onBack()
        }
    }
    // showForm() runs first, so the fields are empty and consent is unticked before onRestart
    // runs.
    private val restart = button("Изменить почту / получить новый код", "restart") {
        if (!busy) {
            showForm()
            onRestart()
        }
    }
    private val terms = button("Оферта ↗", "terms") { if (!busy) onTerms() }
    private val privacy = button("Политика конфиденциальности ↗", "privacy") {
        if (!busy) onPrivacy()
    }
    // Making the scroll view focusable, ahead of its children, lets showForm() and showCode() park
    // focus on it instead of on an input field.
    private val scroll = ScrollView(context).apply {
        isFillViewport = true
        clipToPadding = false
        isFocusableInTouchMode = true
        descendantFocusability = FOCUS_BEFORE_DESCENDANTS
    }

    // Holds FORM or CODE; it is changed only by showForm() and showCode().
    var selectedStage = FORM
        private set
    // Set only through setBusy(); while true, submit() and every button handler return without
    // acting.
    private var busy = false

    init {
        orientation = VERTICAL
        setBackgroundColor(palette.background)
        isSaveEnabled = false
        isSaveFromParentEnabled = false
        // On Android O and later, this view and all its descendants are excluded from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }

        val body = column().apply { setPadding(dp(24), dp(24), dp(24), dp(24)) }
        scroll.addView(body, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(scroll, LayoutParams(MATCH_PARENT, MATCH_PARENT))

        body.addView(
            label("✦  COSMOS", 25, accent, true).apply {
                letterSpacing = 0.10f
                contentDescription = "Cosmos"
            }
        )
        body.addView(title, gap(28))
        body.addView(subtitle, gap(8))

        form.addView(label("Почта", 13, muted))
        form.addView(email, gap(6))
        form.addView(label("Пароль", 13, muted), gap(16))
        form.addView(password, gap(6))
        form.addView(label("Не менее 8 символов.", 12, muted), gap(6))
        form.addView(label("Повторите пароль", 13, muted), gap(16))
        form.addView(confirm, gap(6))
        form.addView(consent, gap(16))
        // terms and privacy sit inside the form column, so they are hidden at the code stage along
        // with the inputs.
        form.addView(terms, gap(0))
        form.addView(privacy, gap(0))

        verification.addView(label("Отправили код на почту", 14, muted))
        verification.addView(recipient, gap(8))
        verification.addView(label("Код из письма", 13, muted), gap(24))
        verification.addView(code, gap(8))
        verification.addView(label(
            "Код действует 10 минут. Если письма нет, проверьте папку «Спам».",
            13, muted
        ), gap(12))

        // Both stage columns are attached; updateStage() keeps exactly one of them visible.
        body.addView(form, gap(24))
        body.addView(verification, gap(24))
        body.addView(error, gap(12))
        body.addView(submit, gap(20))
        body.addView(restart, gap(8))
        body.addView(back, gap(8))

        // This overrides the NEXT action that field() set, so the keyboard offers Done on the last
        // form field.
        confirm.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        // Done on either field submits and consumes the event; other actions return false so the
        // default handling, such as moving to the next field, still applies.
        listOf(confirm, code).forEach { field ->
            field.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit()
                    true
                } else {
                    false
                }
            }
        }
        // Sets the initial visibility; without this call both columns and the restart button would
        // show.
        showForm()
        CosmosFocus.decorate(this)
    }

    // wipeFields() also blanks recipient, so it must run before the address is set. Busy mode is
    // not reset here; the caller does that with setBusy(false).
    fun showCode(email: String) {
        wipeFields()
        selectedStage = CODE
        recipient.text = email
        updateStage()
        showError("")
        scroll.requestFocus()
        scroll.scrollTo(0, 0)
    }

    fun showForm() {
        wipeFields()
        consent.isChecked = false
        selectedStage = FORM
        updateStage()
        showError("")
        scroll.requestFocus()
        scroll.scrollTo(0, 0)
    }

    // Disables every input and button, dims submit to 65% opacity and switches its label. For
    // example, busy at FORM shows "Отправляем код…".
    fun setBusy(value: Boolean) {
        busy = value
        listOf(email, password, confirm, code, consent, submit, back, restart, terms, privacy)
            .forEach { it.isEnabled = !value }
        submit.alpha = if (value) 0.65f else 1f
        updateSubmit()
    }

    // Whitespace-only text counts as blank and hides the label.
    fun showError(message: String) {
        error.text = message
        error.visibility = if (message.isBlank()) GONE else VISIBLE
    }

    // Leaves the consent box alone; only showForm() unticks it.
    fun wipeFields() {
        email.text.clear()
        password.text.clear()
        confirm.text.clear()
        code.text.clear()
        recipient.text = ""
    }

    private fun updateStage() {
        form.visibility = if (selectedStage == FORM) VISIBLE else GONE
        verification.visibility = if (selectedStage == CODE) VISIBLE else GONE
        restart.visibility = if (selectedStage == CODE) VISIBLE else GONE
        title.text = if (selectedStage == FORM) "Создать аккаунт" else "Подтвердите почту"
        subtitle.text = if (selectedStage == FORM) {
            "Один аккаунт для приложения и личного кабинета Cosmos."
        } else {
            "Остался один шаг — введите код из письма."
        }
        back.text =
            if (selectedStage == FORM) "Уже есть аккаунт? Войти" else "Вернуться ко входу"
        updateSubmit()
    }

    // Picks one of four labels from the stage and the busy flag.
    private fun updateSubmit() {
        submit.text = if (selectedStage == FORM) {
            if (busy) "Отправляем код…" else "Получить код"
        } else {
            if (busy) "Подтверждаем…" else "Подтвердить почту"
        }
    }

    private fun submit() {
        if (busy) return
        if (selectedStage == CODE) {
            val verificationCode = code.text.toString().trim()
            // Accepts exactly six ASCII digits, so "12345" and "12a456" both fail.
            if (!verificationCode.matches(Regex("[0-9]{6}"))) {
                showError("Введите 6 цифр из письма.")
                return
            }
            showError("")
            // The code field is cleared before onVerify, so after a failed attempt the user types
            // the code again.
            setBusy(true)
            code.text.clear()
            onVerify(verificationCode)
            return
        }

        // The email is trimmed but the password is not, so leading or trailing spaces count as
        // part of the password.
        val userEmail = email.text.toString().trim()
        val userPassword = password.text.toString()
        if (!Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
            showError("Проверьте адрес почты.")
            return
        }
        // The minimum counts UTF-16 chars, while the maximum below counts bytes.
        if (userPassword.length < 8) {
            showError("Пароль должен содержать не менее 8 символов.")
            return
        }
        // The upper limit is counted in UTF-8 bytes, not characters.
        val passwordBytes = userPassword.toByteArray(Charsets.UTF_8)
        // For example, 72 ASCII characters pass and 73 fail, while each Cyrillic letter takes 2
        // bytes, so 36 pass and 37 (74 bytes) fail.
        if (passwordBytes.size > 72) {
            showError("Пароль слишком длинный. Выберите более короткий пароль.")
            return
        }
        // Compared without trimming, so a stray trailing space in only one field reports a
        // mismatch.
        if (userPassword != confirm.text.toString()) {
            showError("Пароли не совпадают.")
            return
        }
        // Consent is checked last, so input errors are reported before the consent message.
        if (!consent.isChecked) {
            showError("Подтвердите согласие с офертой и обработкой персональных данных.")
            return
        }

        showError("")
        setBusy(true)
        // The fields can be wiped before onStart because the email and password were already read
        // into locals.
        wipeFields()
        onStart(userEmail, userPassword)
    }

    // Builds a styled single-line input with state saving, text freezing and (on O and later)
    // autofill all turned off. Callers may override inputType afterwards, as email and code do.
    private fun field(
        hintText: String,
        name: String,
        password: Boolean = false
    ): EditText {
        return EditText(context).apply {
            hint = hintText
            tag = "registration-$name"
            textSize = 16f
            setTextColor(ink)
            setHintTextColor(muted)
            isSingleLine = true
            setPadding(dp(16), dp(14), dp(16), dp(14))
            minimumHeight = dp(54)
            background = shape(panel, 14, stroke)
            // ORing 0 leaves plain text; the password variation plus the transformation method
            // below masks the characters.
            inputType = InputType.TYPE_CLASS_TEXT or
                if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0
            if (password) {
                transformationMethod = PasswordTransformationMethod.getInstance()
            }
            imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            isSaveEnabled = false
            isSaveFromParentEnabled = false
            setFreezesText(false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
        }
    }

    // Primary buttons are filled with the accent colour and use bold 16sp text; the others are
    // transparent with 13sp accent-coloured text.
    private fun button(
        value: String,
        name: String,
        primary: Boolean = false,
        action: () -> Unit
    ): Button {
        return Button(context).apply {
            text = value
            tag = "registration-$name"
            textSize = if (primary) 16f else 13f
            isAllCaps = false
            setTextColor(if (primary) palette.onAccent else accent)
            if (primary) setTypeface(typeface, Typeface.BOLD)
            background = shape(if (primary) accent else Color.TRANSPARENT, 16)
            minimumHeight = dp(if (primary) 54 else 48)
            setPadding(dp(8), dp(8), dp(8), dp(8))
            setOnClickListener { action() }
        }
    }

    private fun column(): LinearLayout {
        return LinearLayout(context).apply { orientation = VERTICAL }
    }

    private fun label(
        value: String,
        size: Int,
        color: Int,
        bold: Boolean = false
    ): TextView {
        return TextView(context).apply {
            text = value
            setTextSize(size.toFloat())
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
    }

    // Full-width, wrap-height layout params whose top margin, in dp, spaces each child from the
    // one above.
    private fun gap(top: Int): LayoutParams {
        return LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }
    }

    // The 1dp border is drawn only when a border colour is given.
    private fun shape(color: Int, radius: Int, border: Int? = null): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
            if (border != null) setStroke(dp(1), border)
        }
    }

    // Truncates toward zero. At density 2.625, 6dp gives 15.75, which becomes 15px.
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    // Values for selectedStage.
    companion object {
        const val FORM = 0
        const val CODE = 1
    }
}
