/*
 * Lays out a scrolling content area above a separately scrolling footer. In init it fills them
 * once, either with the pending invoice or with the plan catalog, chosen from hasPending and
 * catalogWithPending. Every action leaves through a callback. Only the selected plan and the
 * consent flag change in place; they repaint the plan cards and refresh the pay button without a
 * rebuild. When busy, buttons are disabled and links ignore clicks.
 */
package com.belvetec.ang.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.belvetec.ang.util.CosmosPaymentInvoice
import com.belvetec.ang.util.CosmosRenewalPlan

/**
 * The checkout screen: the plans with promo code and consent, or the pending invoice with its pay,
 * check and cancel actions. It keeps no state of its own but the plan chosen in it; the activity
 * rebuilds it on every change and carries the scroll positions over.
 */
@SuppressLint("ViewConstructor")
class CosmosRenewalView(
    context: Context,
    title: String,
    subtitle: String,
    selectedPlan: String,
    private val onShowServers: () -> Unit,
    onCabinet: () -> Unit,
    private val plans: List<CosmosRenewalPlan>,
    private val busy: Boolean,
    message: String,
    private val invoice: CosmosPaymentInvoice?,
    hasPending: Boolean,
    consent: Boolean,
    private val onBuy: (CosmosRenewalPlan) -> Unit,
    private val onCheck: () -> Unit,
    private val onOpenCheckout: () -> Unit,
    private val onCopyLink: () -> Unit,
    private val onConsent: (Boolean) -> Unit,
    private val onDocument: (String) -> Unit,
    private val onReload: () -> Unit,
    private val onConfirmCancel: () -> Unit,
    private val onReturnToPayment: () -> Unit,
    catalogWithPending: Boolean,
    private val onShowCatalog: () -> Unit,
    private val devicesMode: Boolean,
    deviceLimit: Int?,
    private val promoCode: String,
    private val promoDraft: String,
    private val promoMessage: String,
    private val onPromoDraft: (String) -> Unit,
    private val onApplyPromo: (String) -> Unit,
    private val receiptEmailRequired: Boolean,
    private val onReceiptEmail: () -> Unit,
) : LinearLayout(context) {
    private val colors = CosmosTheme.palette(context)
    private val scroll = ScrollView(context).apply { isFillViewport = true; tag = "renewal-scroll" }
    private val footerScroll = ScrollView(context).apply { tag = "renewal-footer" }
    private val content = LinearLayout(context).apply { orientation = VERTICAL; setPadding(dp(20), dp(18), dp(20), dp(18)) }
    private val footer = LinearLayout(context).apply { orientation = VERTICAL; setPadding(dp(20), dp(10), dp(20), dp(14)) }
    /**
     * A local copy, so the pay button follows a tick made in this view before any rebuild.
     */
    private var consentChecked = consent

    /** The plan chosen in this view, kept by the activity across rebuilds. */
    var selectedPlanKey: String? = selectedPlan.takeIf { key -> plans.any { it.key == key } } ?: plans.firstOrNull()?.key
        /**
         * The requested key is kept only if some plan has it; otherwise the first plan is used,
         * and with no plans the value is null. For example, "year" requested among plans "m1" and
         * "m3" becomes "m1". Only a plan card click changes it later.
         */
        private set

    init {
        orientation = VERTICAL
        setBackgroundColor(colors.background)
        scroll.addView(CosmosToolContent(context, content))
        footerScroll.addView(CosmosToolContent(context, footer))
        footerScroll.setBackgroundColor(colors.footer)
        // Height 0 with weight 1 gives the content scroll all height the footer does not take.
        addView(scroll, LayoutParams(MATCH_PARENT, 0, 1f))
        // The footer sizes to its content, and its own ScrollView lets a tall footer scroll.
        addView(footerScroll, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        content.addView(text(title, 27, true))
        content.addView(text(subtitle, 15), gap(6))
        if (devicesMode && deviceLimit != null) content.addView(text("Сейчас доступно мест: $deviceLimit", 15), gap(4))
        content.addView(link("Личный кабинет ↗", "renewal-cabinet", onCabinet), gap(8))
        // With a pending invoice and catalogWithPending set, the catalog is shown instead, and it
        // gets a button to return to the payment.
        if (hasPending && !catalogWithPending) renderInvoice(message) else renderCatalog(message, hasPending)
        // Runs on the whole view after both areas are filled, so footer buttons get focus rings
        // too.
        CosmosFocus.decorate(this)
    }

    fun captureScrollPosition(): Int = scroll.scrollY
    fun captureFooterPosition(): Int = footerScroll.scrollY
    /**
     * ScrollView clamps scrollTo to its child's height, which is zero before layout, so the scroll
     * is posted to run after layout.
     */
    fun restoreScrollPosition(value: Int) = scroll.post { scroll.scrollTo(0, value) }
    fun restoreFooterPosition(value: Int) = footerScroll.post { footerScroll.scrollTo(0, value) }

    private fun renderInvoice(message: String) {
        val order = invoice
        // With no matching plan, the title falls back to a device-limit or renewal heading chosen
        // from the order type.
        val plan = plans.firstOrNull { it.key == order?.planKey }
        val card = panel()
        card.addView(text(plan?.period ?: if (order?.orderType == "device_limit") "Дополнительные устройства" else "Продление подписки", 19, true))
        order?.let { card.addView(text("${it.amountRub} ₽ · ${status(it.status)}", 16), gap(6)) }
        content.addView(card, gap(18))
        content.addView(text(message, 15).apply { tag = "renewal-message" }, gap(14))
        // A provisioned order offers the way onward, and a canceled one offers the catalog again.
        // Every other status, including no order at all, falls into the last branch.
        when (order?.status) {
            "provisioned" -> footer.addView(button(if (devicesMode) "Готово" else "Перейти к серверам", "renewal-servers", true, onShowServers))
            "canceled" -> footer.addView(button("Выбрать тариф заново", "renewal-reload", true, onReload))
            else -> {
                // The pay and copy buttons appear only for waiting_payment with a checkout url not
                // yet dismissed; order is smart-cast to non-null from here.
                if (order?.status == "waiting_payment" && order.checkoutUrl != null && !order.checkoutDismissed) {
                    footer.addView(button("Оплатить ${order.amountRub} ₽  ↗", "renewal-pay", true, onOpenCheckout))
                    footer.addView(button("Скопировать ссылку на оплату", "renewal-copy", false, onCopyLink), gap(8))
                }
                if (receiptEmailRequired) footer.addView(button("Указать почту для чека", "renewal-receipt", false, onReceiptEmail), gap(8))
                // The check button is drawn in the primary style only when there is no order,
                // since then it is the only footer action.
                footer.addView(button("Проверить оплату", "renewal-check", order == null, onCheck), gap(8))
                // Choosing another plan and cancelling are offered for every status reaching this
                // branch except paid.
                if (order?.status != "paid") {
                    footer.addView(button("Выбрать другой тариф", "renewal-catalog", false, onShowCatalog), gap(8))
                    footer.addView(button("Отменить счёт", "renewal-cancel", false, onConfirmCancel), gap(8))
                }
            }
        }
    }

    private fun renderCatalog(message: String, hasPending: Boolean) {
        if (hasPending) content.addView(button("Вернуться к оплате", "renewal-return", false, onReturnToPayment), gap(14))
        content.addView(text(message, 15).apply { tag = "renewal-message" }, gap(14))
        plans.forEach { plan -> content.addView(planCard(plan), gap(12)) }
        // The reload button appears only when no plans arrived and nothing is loading.
        if (plans.isEmpty() && !busy) content.addView(button("Загрузить тарифы", "renewal-reload", false, onReload), gap(12))
        if (!devicesMode) renderPromo()
        content.addView(CheckBox(context).apply {
            tag = "renewal-consent"
            text = "Принимаю оферту и согласен на обработку персональных данных"
            setTextColor(colors.ink)
            isChecked = consentChecked
            // A tick updates the local flag, reports to the caller, and then re-evaluates the pay
            // button.
            setOnCheckedChangeListener { _, checked ->
                consentChecked = checked
                onConsent(checked)
                updatePay()
            }
        }, gap(16))
        val documents = LinearLayout(context).apply { orientation = HORIZONTAL }
        documents.addView(link("Оферта ↗", "renewal-offer") { onDocument("offer") })
        documents.addView(link("Политика конфиденциальности ↗", "renewal-privacy") { onDocument("privacy") }, LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(16) })
        content.addView(documents, gap(6))
        // The button starts with an empty label. updatePay finds it by its tag, so it can set the
        // label only once the button is in the footer.
        footer.addView(button("", "renewal-buy", true) { selectedPlan()?.let(onBuy) })
        updatePay()
    }

    private fun renderPromo() {
        val row = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val field = EditText(context).apply {
            tag = "renewal-promo"
            hint = "Промокод"
            // The draft is set before the watcher is added, so filling the field does not send it
            // back through onPromoDraft.
            setText(promoDraft)
            isSingleLine = true
            setTextColor(colors.ink)
            setHintTextColor(colors.muted)
            isEnabled = !busy
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                // Each edit sends the field's whole text, not just the change.
                override fun afterTextChanged(s: Editable?) = onPromoDraft(s.toString())
            })
        }
        row.addView(field, LayoutParams(0, WRAP_CONTENT, 1f))
        // Apply reads the field at click time, so it sends what is typed even if it differs from
        // promoDraft.
        row.addView(link("Применить", "renewal-promo-apply") { onApplyPromo(field.text.toString()) }, LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(12) })
        content.addView(row, gap(18))
        // Removing the code applies an empty one.
        if (promoCode.isNotBlank()) content.addView(link("Убрать промокод $promoCode", "renewal-promo-remove") { onApplyPromo("") }, gap(6))
        if (promoMessage.isNotBlank()) content.addView(text(promoMessage, 14).apply { tag = "renewal-promo-message" }, gap(6))
    }

    private fun planCard(plan: CosmosRenewalPlan) = panel(plan.key == selectedPlanKey).apply {
        tag = "renewal-plan-${plan.key}"
        isClickable = true
        isFocusable = true
        setOnClickListener {
            // While busy, a tap changes neither the selection nor the highlight.
            if (busy) return@setOnClickListener
            selectedPlanKey = plan.key
            (parent as? LinearLayout)?.let { list ->
                plans.forEach { other -> list.findViewWithTag<LinearLayout>("renewal-plan-${other.key}")?.background = shape(if (other.key == plan.key) colors.selected else colors.panel) }
            }
            updatePay()
        }
        addView(text(plan.period, 18, true))
        val price = LinearLayout(context).apply { orientation = HORIZONTAL }
        price.addView(text(plan.price, 17, true).apply { setTextColor(colors.accent) })
        // A discounted plan shows its original price struck through beside the current one.
        if (plan.discounted) price.addView(text(plan.originalPrice, 15).apply { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }, LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(10) })
        addView(price, gap(4))
        // Blank parts are dropped, so a plan with only a monthly price shows no stray separators.
        addView(text(listOf(plan.monthlyPrice, plan.discountLabel, plan.paymentExplanation).filter(String::isNotBlank).joinToString(" · "), 14), gap(4))
    }

    private fun selectedPlan() = plans.firstOrNull { it.key == selectedPlanKey }

    private fun updatePay() {
        // The method returns early in the invoice view, where there is no buy button.
        val pay = footer.findViewWithTag<TextView>("renewal-buy") ?: return
        val plan = selectedPlan()
        pay.text = if (plan == null) "Выберите тариф" else "Оплатить ${plan.price}"
        // Paying needs a plan, consent and an idle view. For example, a chosen plan without
        // consent stays disabled at half opacity.
        pay.isEnabled = plan != null && consentChecked && !busy
        pay.alpha = if (pay.isEnabled) 1f else .5f
    }

    /**
     * The last branch covers "canceled" and any status not listed.
     */
    private fun status(value: String) = when (value) {
        "waiting_payment" -> "ожидает оплаты"
        "payment_pending" -> "счёт готовится"
        "paid" -> "оплачено, активируем"
        "provisioned" -> "оплачено"
        else -> "отменён"
    }

    private fun panel(selected: Boolean = false) = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(dp(18), dp(16), dp(18), dp(16))
        background = shape(if (selected) colors.selected else colors.panel)
    }

    private fun text(value: String, size: Int, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(if (bold) colors.ink else colors.muted)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun link(value: String, name: String, click: () -> Unit) = text(value, 15, true).apply {
        tag = name
        setTextColor(colors.accent)
        minHeight = dp(44)
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        // The link stays focusable while busy, but its click does nothing.
        setOnClickListener { if (!busy) click() }
    }

    private fun button(value: String, name: String, primary: Boolean, click: () -> Unit) = text(value, 16, true).apply {
        tag = name
        minHeight = dp(52)
        gravity = Gravity.CENTER
        setTextColor(if (primary) colors.onAccent else colors.accent)
        background = shape(if (primary) colors.accent else colors.selected)
        isClickable = true
        isFocusable = true
        // Buttons built while busy start disabled and dimmed. This view applies no later busy
        // change to them.
        isEnabled = !busy
        alpha = if (busy) .5f else 1f
        setOnClickListener { click() }
    }

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(18).toFloat()
        // The qualifier keeps colors from resolving to GradientDrawable's own colors property
        // inside apply.
        setStroke(dp(1), this@CosmosRenewalView.colors.border)
    }

    private fun gap(top: Int) = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }

    /**
     * The result truncates toward zero: 18 dp at density 1.5 is exactly 27 px, while at 2.625 it
     * is 47.25 and becomes 47.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
