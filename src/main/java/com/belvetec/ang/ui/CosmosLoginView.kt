/*
 * Builds a sign-in screen entirely in code, offering two modes: a subscription link or an email
 * and password, switched by two tab buttons. Tapping submit, or the keyboard Done action on the
 * link or password field, runs `submit()`. It validates the active mode's input, locks the screen
 * with `setBusy(true)`, clears the secret fields and hands the values to the caller's callbacks. A
 * shared `busy` flag gates every button and mode switch, so the caller must call `setBusy(false)`
 * to unlock the screen after a failed attempt. Text fields opt out of state saving and autofill,
 * so typed secrets are not restored by the framework.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.belvetec.ang.util.CosmosSubscriptionLink

/**
 * The callbacks receive the user's intent; this view never signs in or opens anything itself.
 * `onRegister` and `onTelevision` default to no-ops, so callers without those flows can omit them.
 */
class CosmosLoginView(
    context: Context,
    private val onLink: (String) -> Unit,
    private val onEmail: (String, String) -> Unit,
    private val onRecovery: () -> Unit,
    private val onRegister: () -> Unit = {},
    private val onTelevision: () -> Unit = {},
) : LinearLayout(context) {

    // Colors are read once at construction, so a later palette change does not restyle an existing
    // instance.
    private val palette = CosmosTheme.palette(context)
    private val ink = palette.ink
    private val muted = palette.muted
    private val accent = palette.accent
    private val panel = palette.panel
    private val stroke = palette.border
    // The link field uses the `field` defaults with `secret = true`, so it is masked like a
    // password and submits on Done.
    private val linkField = field("Вставьте ссылку подписки", "login-link", secret = true)
    // The input type and IME options set here replace the Done action and plain type set inside
    // `field`. That is why only the link and password fields get the Done listener in `init`.
    private val emailField = field("name@example.com", "login-email", secret = false).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
    }
    private val passwordField = field("Введите пароль", "login-password", secret = true)
    private val linkGroup = column()
    private val emailGroup = column()
    private val linkTab = tab("Ссылка подписки", MODE_LINK)
    private val emailTab = tab("Почта и пароль", MODE_EMAIL)
    // Hidden until `showError` gets non-blank text. The polite live region lets accessibility
    // services announce each new message without interrupting speech.
    private val errorLabel = label("", 13, palette.error).apply {
        tag = "login-error"
        visibility = GONE
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val submit = Button(context).apply {
        text = "Войти"
        textSize = 16f
        isAllCaps = false
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(palette.onAccent)
        background = shape(accent, 16)
        minimumHeight = dp(54)
        tag = "login-submit"
        setOnClickListener { submit() }
    }
    private val recovery = Button(context).apply {
        text = "Забыли пароль?"
        textSize = 14f
        isAllCaps = false
        setTextColor(accent)
        background = shape(Color.TRANSPARENT, 12)
        minimumHeight = dp(48)
        tag = "login-recovery"
        contentDescription = "Забыли пароль? Открыть восстановление на сайте"
        setOnClickListener { if (!busy) onRecovery() }
    }
    private val television = Button(context).apply {
        text = "Войти с телефона · код или QR"
        textSize = 17f
        isAllCaps = false
        minimumHeight = dp(56)
        setTextColor(palette.onAccent)
        background = shape(accent, 16)
        tag = "login-tv"
        // Shown only when `CosmosFocus.isTelevision(context)` returns true. In that case `init`
        // also gives it initial focus.
        visibility = if (CosmosFocus.isTelevision(context)) VISIBLE else GONE
        setOnClickListener { if (!busy) onTelevision() }
    }
    private val register = Button(context).apply {
        text = "Создать аккаунт"
        textSize = 15f
        isAllCaps = false
        setTextColor(accent)
        background = shape(panel, 14, stroke)
        minimumHeight = dp(52)
        tag = "login-register"
        // Clears the link and password fields before leaving for registration, so typed secrets do
        // not linger in the view.
        setOnClickListener {
            if (busy) return@setOnClickListener
            wipeFields()
            onRegister()
        }
    }

    // Always `MODE_LINK` or `MODE_EMAIL`, because `setMode` folds any other value into
    // `MODE_LINK`. `submit` reads it to choose which validation branch runs.
    var selectedMode = MODE_LINK
        private set
    // Set only through `setBusy`. While true, `setMode`, `submit` and every button listener return
    // early.
    private var busy = false

    init {
        orientation = VERTICAL
        setBackgroundColor(palette.background)
        // With saving disabled on the root and on each field, a recreated view starts empty rather
        // than restoring entered credentials.
        isSaveEnabled = false
        isSaveFromParentEnabled = false
        // Autofill was added in API 26, so the flag is guarded. It excludes this view and all its
        // descendants from autofill.
        if (Build.VERSION.SDK_INT >= 26) importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS

        val scroll = ScrollView(context).apply { isFillViewport = true; clipToPadding = false }
        val content = column().apply { setPadding(dp(24), dp(32), dp(24), dp(24)) }
        scroll.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(scroll, LayoutParams(MATCH_PARENT, MATCH_PARENT))

        content.addView(label("✦", 44, accent).apply { gravity = Gravity.CENTER; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO })
        content.addView(label("COSMOS", 30, ink, bold = true).apply {
            gravity = Gravity.CENTER
            letterSpacing = 0.16f
            contentDescription = "Cosmos"
        }, gap(6))
        content.addView(label("Ваше пространство свободы", 14, muted).apply { gravity = Gravity.CENTER }, gap(8))

        content.addView(label("Вход в Cosmos", 27, ink, bold = true), gap(32))
        content.addView(label("Подключите подписку или войдите в свой аккаунт.", 14, muted), gap(8))
        content.addView(television, gap(16))

        val tabs = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = shape(panel, 16, stroke)
            setPadding(dp(4), dp(4), dp(4), dp(4))
            addView(linkTab, LayoutParams(0, WRAP_CONTENT, 1f))
            addView(emailTab, LayoutParams(0, WRAP_CONTENT, 1f))
        }
        content.addView(tabs, gap(24))

        linkGroup.addView(label("Ссылка из личного кабинета", 15, ink, bold = true))
        linkGroup.addView(label("Скопируйте ссылку подписки в кабинете Cosmos и вставьте её сюда. Ссылка скрыта для безопасности.", 13, muted), gap(8))
        linkField.contentDescription = "Ссылка подписки, скрытый ввод"
        linkGroup.addView(linkField, gap(16))

        emailGroup.addView(label("Почта и пароль аккаунта", 15, ink, bold = true))
        emailGroup.addView(label("Используйте данные для входа в личный кабинет Cosmos.", 13, muted), gap(8))
        emailGroup.addView(label("Почта", 13, muted), gap(16))
        emailField.contentDescription = "Почта"
        emailGroup.addView(emailField, gap(6))
        emailGroup.addView(label("Пароль", 13, muted), gap(14))
        passwordField.contentDescription = "Пароль, скрытый ввод"
        emailGroup.addView(passwordField, gap(6))

        content.addView(linkGroup, gap(24))
        content.addView(emailGroup, gap(24))
        content.addView(errorLabel, gap(12))
        content.addView(submit, gap(24))
        content.addView(recovery, gap(8))
        content.addView(label("Восстановление доступа откроется на сайте Cosmos.", 12, muted).apply { gravity = Gravity.CENTER }, gap(4))
        content.addView(label("Ещё нет аккаунта?", 13, muted).apply { gravity = Gravity.CENTER }, gap(24))
        content.addView(register, gap(8))

        // The email field is left out on purpose, because its IME action is Next and the listener
        // only reacts to Done. Returning true consumes the action so the keyboard does not also
        // handle it.
        listOf(linkField, passwordField).forEach { item ->
            item.setOnEditorActionListener { _, actionId, _ -> if (actionId == EditorInfo.IME_ACTION_DONE) { submit(); true } else false }
        }
        // At this point `selectedMode` already equals `MODE_LINK`, so nothing is wiped. The call
        // still applies the initial group visibility and tab styling.
        setMode(MODE_LINK)
        CosmosFocus.decorate(this)
        if (CosmosFocus.isTelevision(context)) television.requestFocus()
    }

    // Ignored while busy. Switching to a different mode clears the link and password fields, but
    // the typed email is kept.
    fun setMode(mode: Int) {
        if (busy) return
        // Example: `setMode(7)` selects the link mode, because only exactly 1 counts as email.
        val next = if (mode == MODE_EMAIL) MODE_EMAIL else MODE_LINK
        if (next != selectedMode) wipeFields()
        selectedMode = next
        linkGroup.visibility = if (next == MODE_LINK) VISIBLE else GONE
        emailGroup.visibility = if (next == MODE_EMAIL) VISIBLE else GONE
        // Index 0 is `linkTab` and index 1 is `emailTab`. This order must match `MODE_LINK = 0`
        // and `MODE_EMAIL = 1` for `index == next` to mark the right tab.
        listOf(linkTab, emailTab).forEachIndexed { index, tab ->
            tab.isSelected = index == next
            tab.background = shape(if (tab.isSelected) palette.selected else Color.TRANSPARENT, 12)
            tab.setTextColor(if (tab.isSelected) accent else muted)
        }
        // Any earlier validation message is hidden whenever the mode is applied, even if the mode
        // did not change.
        showError("")
    }

    // The view never clears busy on its own after a submit. The caller must pass false when
    // sign-in fails, or the screen stays locked.
    fun setBusy(value: Boolean) {
        busy = value
        // Every interactive control is toggled, so input and taps are blocked visually as well as
        // by the `busy` checks.
        listOf(linkField, emailField, passwordField, linkTab, emailTab, submit, recovery, register, television)
            .forEach { it.isEnabled = !value }
        submit.text = if (value) "Входим…" else "Войти"
        submit.alpha = if (value) 0.65f else 1f
    }

    fun showError(message: String) {
        errorLabel.text = message
        // `isBlank` means a whitespace-only message, such as "  ", also hides the label.
        errorLabel.visibility = if (message.isBlank()) GONE else VISIBLE
    }

    // The email field is not cleared, so the address survives a failed attempt or a mode switch.
    fun wipeFields() {
        linkField.text?.clear()
        passwordField.text?.clear()
    }

    // Checks run in order and stop at the first failure, showing a single message. The order is
    // empty first, then format, then, for email, an empty password.
    private fun submit() {
        if (busy) return
        if (selectedMode == MODE_LINK) {
            // Surrounding whitespace is trimmed before the empty check, so a field holding only
            // spaces counts as empty.
            val link = linkField.text?.toString().orEmpty().trim()
            if (link.isEmpty()) { showError("Вставьте ссылку подписки."); return }
            // A null result means the link was rejected. Otherwise the returned string, not the
            // raw input, goes to `onLink`.
            val validated = CosmosSubscriptionLink.validate(link)
            if (validated == null) {
                showError("Проверьте ссылку подписки из кабинета Cosmos.")
                return
            }
            showError("")
            setBusy(true)
            // The fields are cleared after the value has been copied into a local and before the
            // callback runs, so the callback gets the value but the screen no longer shows it.
            wipeFields()
            onLink(validated)
        } else {
            val email = emailField.text?.toString().orEmpty().trim()
            // The password is deliberately not trimmed, because spaces may be part of it. The
            // email is trimmed before it is checked against the platform email pattern.
            val password = passwordField.text?.toString().orEmpty()
            if (email.isEmpty()) { showError("Введите почту."); return }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { showError("Проверьте адрес почты."); return }
            if (password.isEmpty()) { showError("Введите пароль."); return }
            showError("")
            setBusy(true)
            wipeFields()
            onEmail(email, password)
        }
    }

    // Creates a single-line input with shared styling. With `secret` true, it gets the password
    // variation and masking.
    private fun field(hintText: String, fieldTag: String, secret: Boolean) = EditText(context).apply {
        hint = hintText
        tag = fieldTag
        textSize = 16f
        setTextColor(ink)
        setHintTextColor(muted)
        isSingleLine = true
        setPadding(dp(16), dp(14), dp(16), dp(14))
        minimumHeight = dp(54)
        background = shape(panel, 14, stroke)
        // The password variation is combined with the text class. A non-secret field gets plain
        // text, which callers may override, as the email field does.
        inputType = InputType.TYPE_CLASS_TEXT or (if (secret) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0)
        if (secret) transformationMethod = PasswordTransformationMethod.getInstance()
        // The no-personalized-learning flag asks the keyboard not to learn words from this field.
        imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        // With `freezesText` false, the text is also left out of the saved instance state.
        isSaveEnabled = false
        isSaveFromParentEnabled = false
        freezesText = false
        if (Build.VERSION.SDK_INT >= 26) importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
    }

    // Each tab calls `setMode` with its own constant. The tag "login-mode:0" or "login-mode:1"
    // makes each tab findable by tag.
    private fun tab(value: String, mode: Int) = Button(context).apply {
        text = value
        textSize = 12f
        isAllCaps = false
        minimumHeight = dp(52)
        setPadding(dp(4), dp(8), dp(4), dp(8))
        tag = "login-mode:$mode"
        setOnClickListener { setMode(mode) }
    }

    private fun column() = LinearLayout(context).apply { orientation = VERTICAL }

    private fun label(value: String, size: Int, color: Int, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    // Only the top margin is set.
    private fun gap(top: Int) = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }

    // A null border draws no stroke. A transparent color gives no fill, as used for recovery.
    private fun shape(color: Int, radius: Int, border: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        if (border != null) setStroke(dp(1), border)
    }

    // Converts dp to pixels by truncating. Example: at a density of 2.75, `dp(54)` gives 148.5,
    // which becomes 148.
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val MODE_LINK = 0
        const val MODE_EMAIL = 1
    }
}
