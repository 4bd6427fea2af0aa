/*
 * Builds a vertical panel of explanatory text, a consent checkbox and two tappable link rows. Each
 * row calls its own callback, and each checkbox change goes to onConsent. Colors come from the
 * palette read once at construction, so a later theme change does not restyle an existing view.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

class CosmosTrialConsentView(
    context: Context,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    onConsent: (Boolean) -> Unit
) : LinearLayout(context) {
    private val palette = CosmosTheme.palette(context)
    val consent = CheckBox(context).apply {
        text = "Принимаю оферту и согласен на обработку персональных данных"
        tag = "trial-consent"
        textSize = 14f
        setTextColor(palette.ink)
        buttonTintList = ColorStateList.valueOf(palette.accent)
        isChecked = false
        // With saving turned off for the box itself and from its parent, a recreated screen shows
        // it unchecked instead of restoring an earlier tick.
        isSaveEnabled = false
        isSaveFromParentEnabled = false
        // The listener is attached after isChecked = false, so that initial assignment never
        // reaches onConsent. Later taps and changes made in code both do.
        setOnCheckedChangeListener { _, checked -> onConsent(checked) }
    }

    init {
        orientation = VERTICAL
        setPadding(dp(24), dp(8), dp(24), dp(12))
        addView(TextView(context).apply {
            text = "3 дня доступа за 0 ₽. Пробный период предоставляется один раз; возможность активации проверяется на сервере. После активации серверы появятся в приложении."
            textSize = 15f
            setTextColor(palette.muted)
        })
        addView(consent, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
        listOf("Оферта ↗" to onTerms, "Политика конфиденциальности ↗" to onPrivacy).forEach { (label, action) ->
            addView(TextView(context).apply {
                text = label
                textSize = 14f
                setTextColor(palette.accent)
                // A 48 dp minimum height keeps each link row a full-size touch target.
                minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
                isClickable = true; isFocusable = true
                setOnClickListener { action() }
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        CosmosFocus.decorate(this)
    }

    /**
     * The result is truncated toward zero: at density 2.75, 8 dp becomes 22 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
