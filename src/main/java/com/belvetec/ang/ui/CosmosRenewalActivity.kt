/*
 * Runs a checkout screen for renewing a subscription or buying a larger device limit. It loads the
 * plans, creates an order from a saved pending request, checks the payment status while the screen
 * is resumed, and lets the user close or replace an unpaid invoice. Almost every entry point first
 * calls current(), so work stops once the account or subscription changes. Each state change ends
 * in render(), which rebuilds the whole view from the fields. The busy flag keeps loadPlans and
 * checkPayment from running two requests at once, and requestCancellation waits on the running
 * operation Job before it cancels.
 */
package com.belvetec.ang.ui

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.util.Patterns
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed

import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.CosmosAccountAccess
import com.belvetec.ang.handler.CosmosAccountStore
import com.belvetec.ang.handler.CosmosPaymentStore
import com.belvetec.ang.handler.CosmosPendingPayment
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosAccountApi
import com.belvetec.ang.util.CosmosAuthException
import com.belvetec.ang.util.CosmosDevices
import com.belvetec.ang.util.CosmosDevicesApi
import com.belvetec.ang.util.CosmosPaymentApi
import com.belvetec.ang.util.CosmosPaymentAuth
import com.belvetec.ang.util.CosmosPaymentInvoice
import com.belvetec.ang.util.CosmosPaymentPolling
import com.belvetec.ang.util.CosmosRenewalPlan
import com.belvetec.ang.util.CosmosSubscriptionExpiry
import com.belvetec.ang.util.CosmosSubscriptionLink
import com.belvetec.ang.util.CosmosVpnPresence

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The protected open hooks are session checks, session reading, subscription display, the network
 * fetches and the refresh, so a subclass can replace storage and network access without touching
 * the checkout flow.
 */
open class CosmosRenewalActivity : AppCompatActivity() {
    /**
     * The last view that was built. render() reads its scroll, footer, focus and selected plan key
     * before replacing it, and onSaveInstanceState reads its selected plan key.
     */
    private var renewal: CosmosRenewalView? = null
    private lateinit var auth: CosmosPaymentAuth
    /**
     * This is the account-store epoch when the session was read. current() compares it with
     * CosmosAccountStore.epoch(), so any change makes the screen stop and finish.
     */
    private var epoch = ""
    /**
     * Starts as the checkout scope for identity plus subscription id and is replaced by the scope
     * of a loaded pending request. Each new CosmosPendingPayment stores it.
     */
    private var scope = ""
    private var subscriptionId = ""
    private var plans = emptyList<CosmosRenewalPlan>()
    private var selected = ""
    /**
     * The code the server actually applied. After a load it is read back from the first returned
     * plan, so it can differ from what the user typed.
     */
    private var promoCode = ""
    /**
     * The text currently in the promo field. It is kept separate so an unapplied edit survives
     * re-renders and recreation.
     */
    private var promoDraft = ""
    private var promoMessage = ""
    private var invoice: CosmosPaymentInvoice? = null
    /**
     * The saved purchase request. Its orderId stays null until fetchCreate succeeds, and its
     * requestId is reused on every create retry.
     */
    private var pending: CosmosPendingPayment? = null
    /**
     * True while the plan list is shown even though an unfinished invoice exists. loadPlans
     * refuses to run with a pending request unless this is set.
     */
    private var catalogWithPending = false
    private var consent = false
    /**
     * The orderId for which refreshSubscription last ran. Automatic checks skip a second refresh
     * for the same order, but manual checks always refresh.
     */
    private var refreshAttempted: String? = null
    private var receiptEmail = ""
    private var receiptEmailRequired = false
    private var receiptEmailDialog: AlertDialog? = null
    private var checkoutDialog: AlertDialog? = null
    /**
     * Holds the error text from a failed cancellation. Automatic status checks show it in place of
     * their own message until a final status or a manual check clears it.
     */
    private var cancellationNotice: String? = null
    /**
     * True only while the cancellation coroutine is pending or running. It blocks plan loading,
     * payment checks, new purchases and polling.
     */
    private var cancellationRequested = false
    private var busy = false
    /**
     * A one-shot flag. The next render starts at the top with no restored focus, then clears it.
     */
    private var resetScroll = false
    /**
     * The status line shown by the view. Most operations overwrite it before calling render().
     */
    private var message = "Загружаем тарифы…"
    private var devices: CosmosDevices? = null
    /**
     * Read once from the launching intent. It switches the catalog to device plans and turns off
     * promo codes.
     */
    private val devicesMode by lazy {
        intent.getStringExtra("purchase_kind") == "device_limit"
    }
    private var polling: Job? = null
    private var cancellation: Job? = null
    /**
     * The latest loadPlans or checkPayment coroutine. requestCancellation joins it so the cancel
     * call never overlaps a running request.
     */
    private var operation: Job? = null
    /**
     * A reason shown once, in front of the next successful catalog message, after a checkout error
     * discarded the invoice and plans.
     */
    private var catalogNotice: String? = null
    private var sound: ToneGenerator? = null
    /**
     * Runs on the main looper and schedules the delayed tone release. releaseSound removes its
     * pending callbacks.
     */
    private val soundHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        CosmosTheme.apply(this)
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Only this flag is restored early. The other saved fields are read after the session is
        // confirmed.
        receiptEmailRequired = savedInstanceState?.getBoolean("receipt_email_required") ?: false
        subscriptionId = intent.getStringExtra("subscription_id").orEmpty()
        // With no usable session the screen shows a toast and closes before auth is set. Later
        // lifecycle methods guard on auth being initialised.
        val session = readSession(subscriptionId)
        if (session == null) {
            toast("Войдите в аккаунт или добавьте свою подписку.")
            finish()
            return
        }
        auth = session.first
        epoch = session.second
        // The checkout key ties the saved request to both identity and subscription. With an empty
        // subscription id the key simply ends in the separator.
        val checkoutKey = "${auth.identity()}|$subscriptionId"
        scope = CosmosPaymentStore.checkoutScope(checkoutKey)
        // Loads a request saved by an earlier run for this epoch. This is how a payment survives
        // process death.
        pending = CosmosPaymentStore.loadCheckout(this, epoch, checkoutKey)
        pending?.let { loaded -> scope = loaded.scope }
        // Device purchases never carry a promo. Otherwise the priority is saved state, then the
        // promo stored with the pending plan, then empty.
        promoCode = if (devicesMode) {
            ""
        } else {
            savedInstanceState?.getString("promo_code")
                ?: pending?.plan?.promoCode
                ?: ""
        }
        promoDraft = savedInstanceState?.getString("promo_draft") ?: promoCode
        promoMessage = savedInstanceState?.getString("promo_message").orEmpty()
        selected = savedInstanceState?.getString("selected_plan").orEmpty()
        consent = savedInstanceState?.getBoolean("consent") ?: false
        // On a fresh start with a saved request this defaults to true, so the user first sees the
        // catalog together with the unfinished invoice.
        catalogWithPending = savedInstanceState?.getBoolean("catalog_with_pending") ?: (pending != null)
        CosmosTheme.applySystemBars(this)
        // Renders the initial placeholder first so the screen is not empty while the first request
        // runs.
        render()
        // Back is always intercepted, and leaveCheckout decides between finishing and stepping
        // back to the catalog.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() { leaveCheckout() }
            },
        )
        // Resumes whatever the saved request needs. An interrupted cancellation is finished first,
        // a pending order is re-checked, and only with no request are plans loaded.
        when {
            pending?.cancelRequested == true -> requestCancellation()
            pending != null -> checkPayment()
            else -> loadPlans()
        }
    }

    override fun onResume() {
        super.onResume()
        // Covers the case where onCreate returned before auth was assigned.
        if (!::auth.isInitialized) return
        if (!current()) { finish(); return }
        // Replays the success tone if the order became provisioned while the screen was in the
        // background. The store claim keeps it to one play per order.
        playSuccessSound()
        startPolling()
    }

    override fun onPause() {
        // Polling runs only while resumed, and onResume starts it again.
        polling?.cancel()
        polling = null
        releaseSound()
        super.onPause()
    }

    override fun onDestroy() {
        receiptEmailDialog?.dismiss()
        receiptEmailDialog = null
        // The listener is removed first so a dismissal during destroy cannot restart polling.
        checkoutDialog?.setOnDismissListener(null)
        checkoutDialog?.dismiss()
        releaseSound()
        super.onDestroy()
    }

    /**
     * Every call cancels the previous loop. No loop starts while the cancel dialog is open or a
     * cancellation is running, because polling would race with those flows.
     */
    private fun startPolling(initialDelay: Long = 0L) {
        polling?.cancel()
        if (checkoutDialog != null || cancellationRequested) return
        // The policy is created with this loop's start time, so each restart of polling gives
        // automatic checking a fresh time budget.
        val policy = CosmosPaymentPolling(SystemClock.elapsedRealtime())
        polling = lifecycleScope.launch {
            // Suspends until the activity is resumed, then tries the success tone before the first
            // tick.
            lifecycle.withResumed { playSuccessSound() }
            delay(initialDelay)
            // The loop ends when the coroutine is cancelled, the screen leaves RESUMED, or the
            // session is no longer current.
            while (isActive &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                current()
            ) {
                val now = SystemClock.elapsedRealtime()
                // Nothing is left to poll once there is no request or the invoice reached a final
                // state.
                if (pending == null || invoice?.status in setOf("provisioned", "canceled")) break
                if (policy.expired(now)) {
                    // The pause notice is shown only for a real order and only when no other
                    // operation or cancellation error owns the message.
                    if (pending?.orderId != null && !busy && cancellationNotice == null) {
                        message = "Автопроверка приостановлена. Если уже оплатили, нажмите " +
                            "«Проверить оплату». Повторно платить не нужно."
                        render()
                    }
                    break
                }
                // The third argument tells the policy to hold off while another operation, a
                // cancellation or the dialog is active.
                if (policy.ready(
                        now,
                        true,
                        busy || cancellationRequested || checkoutDialog != null,
                        pending?.orderId,
                        invoice?.status,
                    )
                ) {
                    // Joining makes the next tick wait for this check to finish, so checked()
                    // records when the response arrived rather than when the request started.
                    checkPayment(automatic = true)?.join()
                    policy.checked(SystemClock.elapsedRealtime())
                }
                // The loop wakes every half second, and the policy decides whether a request is
                // actually due.
                delay(500)
            }
        }
    }

    /**
     * Callers treat false as a signal to stop and usually to finish.
     */
    protected open fun current(): Boolean {
        if (
            isFinishing ||
            isDestroyed ||
            !::auth.isInitialized ||
            epoch != CosmosAccountStore.epoch()
        ) {
            return false
        }
        // An account session stays valid only while the stored token matches. A subscription-only
        // session stays valid only while the stored subscription still has the same URL. For
        // example, logging out changes the token, and the next check closes the screen.
        return if (auth.accountToken != null) {
            CosmosAccountStore.token() == auth.accountToken
        } else {
            MmkvManager.decodeSubscription(subscriptionId)?.url == auth.subscriptionUrl
        }
    }

    protected open fun readSession(id: String): Pair<CosmosPaymentAuth, String>? {
        // A blank stored token is treated as no account.
        val account = CosmosAccountStore.token()?.takeIf { it.isNotBlank() }
        val subscription = MmkvManager.decodeSubscription(id)
        // A non-blank id whose subscription is no longer stored means the session is gone.
        if (id.isNotBlank() && subscription == null) return null
        val resolved = CosmosPaymentAuth.forSubscription(account, subscription?.url) ?: return null
        return resolved to CosmosAccountStore.epoch()
    }

    /**
     * Returns the title, the expiry text and the cabinet link. Fixed fallbacks are used when no
     * subscription row exists, as for an account without a subscription.
     */
    protected open fun subscriptionPresentation(id: String): Triple<String, String, String> {
        val row = MmkvManager.decodeSubscription(id)
        return Triple(
            row?.remarks ?: "Ваш аккаунт Cosmos",
            row?.let { CosmosSubscriptionExpiry.describe(it.cosmosExpireSeconds) }
                ?: "Подписка пока не оформлена",
            row?.url?.let(CosmosSubscriptionLink::cabinetUrl)
                ?: "https://vpn-service.example/cabinet",
        )
    }

    /**
     * Each fetch runs its blocking API call on the IO dispatcher and resumes on the main thread,
     * where the fields are changed.
     */
    protected open suspend fun fetchPlans(auth: CosmosPaymentAuth): List<CosmosRenewalPlan> =
        withContext(Dispatchers.IO) { CosmosPaymentApi.plans(auth) }

    protected open suspend fun fetchPromoPlans(
        auth: CosmosPaymentAuth,
        code: String,
    ): List<CosmosRenewalPlan> = withContext(Dispatchers.IO) {
        CosmosPaymentApi.plans(auth, code)
    }

    protected open suspend fun fetchDevices(auth: CosmosPaymentAuth): CosmosDevices =
        withContext(Dispatchers.IO) { CosmosDevicesApi.load(auth) }

    /**
     * receiptEmail is read when the call runs. It is empty unless the receipt dialog just supplied
     * an address.
     */
    protected open suspend fun fetchCreate(
        auth: CosmosPaymentAuth,
        plan: CosmosRenewalPlan,
        requestId: String,
    ): CosmosPaymentInvoice = withContext(Dispatchers.IO) {
        CosmosPaymentApi.create(auth, plan, requestId, receiptEmail)
    }

    protected open suspend fun fetchStatus(
        auth: CosmosPaymentAuth,
        orderId: String,
    ): CosmosPaymentInvoice = withContext(Dispatchers.IO) {
        CosmosPaymentApi.status(auth, orderId)
    }

    protected open suspend fun fetchCancel(
        auth: CosmosPaymentAuth,
        orderId: String,
    ): CosmosPaymentInvoice = withContext(Dispatchers.IO) {
        CosmosPaymentApi.cancel(auth, orderId)
    }

    /**
     * The view is rebuilt from scratch on every call. It returns early for a finishing screen or a
     * changed session so nothing is drawn for a stale account.
     */
    private fun render() {
        if (isDestroyed || isFinishing || !current()) return
        // Scroll positions and focus are taken from the old view unless resetScroll asks for a
        // fresh start at the top.
        val scroll = if (!resetScroll) renewal?.captureScrollPosition() ?: 0 else 0
        val footerScroll = if (!resetScroll) renewal?.captureFooterPosition() ?: 0 else 0
        val focus = if (!resetScroll) renewal?.let { CosmosFocus.capture(it) } else null
        resetScroll = false
        // A plan the user picked in the old view wins over the stored selection, so re-renders
        // keep the choice.
        renewal?.selectedPlanKey?.takeIf { it.isNotBlank() }?.let { selected = it }
        val presentation = subscriptionPresentation(subscriptionId)
        val view = CosmosRenewalView(
            this,
            presentation.first,
            if (devicesMode && devices != null) devices!!.summary else presentation.second,
            selected,
            ::showServers,
            { if (current()) open(presentation.third) },
            plans,
            busy || cancellationRequested,
            message,
            invoice,
            pending != null,
            consent,
            ::createPayment,
            { checkPayment() },
            {
                // Opens the checkout page only if it was not dismissed, no cancellation is running
                // and the URL passes validCheckoutUrl.
                if (current() && !cancellationRequested) {
                    invoice?.takeIf { !it.checkoutDismissed }
                        ?.checkoutUrl
                        ?.let(CosmosPaymentApi::validCheckoutUrl)
                        ?.let(::open)
                }
            },
            {
                // Copies only a URL that passes the same check used for opening it.
                if (current()) invoice?.checkoutUrl
                    ?.let(CosmosPaymentApi::validCheckoutUrl)
                    ?.let { safeUrl ->
                        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                            ClipData.newPlainText("Ссылка на оплату", safeUrl),
                        )
                        toast("Ссылка скопирована")
                    }
            },
            { accepted -> consent = accepted },
            { path ->
                if (path in setOf("offer", "privacy")) open("https://vpn-service.example/$path")
            },
            {
                // The refresh action first discards a finished invoice so loadPlans is not blocked
                // by the pending check. It then reloads and restarts polling if resumed.
                if (invoice?.status in setOf("canceled", "provisioned")) {
                    clearPendingReceipt()
                    pending = null
                    invoice = null
                    consent = false
                    refreshAttempted = null
                    resetScroll = true
                }
                loadPlans()
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) startPolling()
            },
            ::confirmCancel,
            ::returnToPayment,
            catalogWithPending,
            ::showCatalogWithPending,
            devicesMode,
            devices?.deviceLimit,
            promoCode,
            promoDraft,
            promoMessage,
            { promoDraft = it },
            ::applyPromotion,
            receiptEmailRequired,
            ::showReceiptEmail,
        ).also { renewal = it }
        // Pads the root by both system bars and the keyboard so the content stays above the soft
        // keyboard, together with adjustResize.
        ViewCompat.setOnApplyWindowInsetsListener(view) { root, insets ->
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
            )
            root.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom,
            )
            insets
        }
        // The new view replaces the old one before the captured positions are restored onto it.
        setContentView(view)
        view.restoreScrollPosition(scroll)
        view.restoreFooterPosition(footerScroll)
        CosmosFocus.restore(view, focus)
    }

    /**
     * Ignored in device mode and while another operation runs.
     */
    private fun applyPromotion(code: String) {
        if (devicesMode || busy || cancellationRequested || !current()) return
        // An empty field with no applied code only shows a hint. An empty field with an applied
        // code reloads without it, which removes the promo.
        if (code.isBlank() && promoCode.isBlank()) {
            promoMessage = "Введите промокод и нажмите «Применить»."
            render()
            return
        }
        promoDraft = code
        loadPlans(promoCode = code, applyingPromotion = true)
    }

    /**
     * The promoCode parameter shadows the field, so the code being tried is kept separate from the
     * code that is applied.
     */
    private fun loadPlans(
        promoCode: String = this.promoCode,
        applyingPromotion: Boolean = false,
    ) {
        // With a pending request, plans load only while the catalog is shown alongside it.
        if (busy || cancellationRequested || !current() || (pending != null && !catalogWithPending)) {
            return
        }
        busy = true
        // With a pending request the invoice status message is left as it is.
        if (pending == null) message = "Загружаем актуальные тарифы…"
        render()
        operation = lifecycleScope.launch {
            // The plans come from the device endpoint in device mode, from the promo endpoint when
            // a code is given, and from the plain plan endpoint otherwise.
            val result = attempt {
                if (devicesMode) {
                    val loaded = fetchDevices(auth)
                    devices = loaded
                    loaded.plans
                } else if (promoCode.isBlank()) {
                    fetchPlans(auth)
                } else {
                    fetchPromoPlans(auth, promoCode)
                }
            }
            // If the session changed during the fetch, the screen closes instead of showing
            // results for another account.
            if (!current()) {
                finish()
                return@launch
            }
            result.onSuccess { loadedPlans ->
                plans = loadedPlans
                if (!devicesMode) {
                    // The applied code is whatever the server echoes on the first plan. An empty
                    // list or a plan without a promo clears it.
                    this@CosmosRenewalActivity.promoCode = loadedPlans.firstOrNull()
                        ?.promoCode
                        .orEmpty()
                    if (applyingPromotion) {
                        promoDraft = this@CosmosRenewalActivity.promoCode
                        consent = false
                        promoMessage = if (this@CosmosRenewalActivity.promoCode.isBlank()) {
                            "Промокод убран. Действующие скидки сайта сохранены."
                        } else {
                            "Промокод применён. Итоговые цены обновлены."
                        }
                    }
                }
                if (pending == null) {
                    // catalogNotice goes in front of the normal prompt, and listOfNotNull drops it
                    // when there is none.
                    message = listOfNotNull(
                        catalogNotice,
                        if (devicesMode) {
                            devices!!.explanation
                        } else {
                            "Выберите срок и способ оплаты. Подписка продлится автоматически после " +
                                "подтверждения платежа."
                        },
                    ).joinToString(" ")
                }
                catalogNotice = null
            }.onFailure { error ->
                message = error(error)
                // A failed apply keeps the old plans and shows the error by the promo field. A
                // promo error on an ordinary load drops the stale code and empties the plans.
                if (applyingPromotion) {
                    promoMessage = message
                } else if (promotionError(error)) {
                    this@CosmosRenewalActivity.promoCode = ""
                    promoDraft = ""
                    promoMessage = message
                    plans = emptyList()
                }
            }
            busy = false
            render()
            // Retries exactly once without a promo when the stored code stopped working. The retry
            // passes an empty code, so it cannot trigger itself again.
            if (
                result.isFailure &&
                !applyingPromotion &&
                promotionError(result.exceptionOrNull()) &&
                promoCode.isNotBlank()
            ) {
                loadPlans(promoCode = "", applyingPromotion = false)
            }
        }
    }

    private fun createPayment(plan: CosmosRenewalPlan) {
        // A purchase needs consent and a plan from the list currently shown.
        if (busy || cancellationRequested || !current() || !consent) return
        if (plan !in plans) return
        // With an open invoice, a new plan goes through the cancel dialog. After a successful
        // cancellation, requestCancellation calls this again with the replacement.
        if (pending != null) {
            showCancelDialog(plan)
            return
        }
        // A new order starts without a receipt address. The server may ask for one, which sets
        // receiptEmailRequired.
        receiptEmail = ""
        receiptEmailRequired = false
        // A new random requestId identifies this purchase attempt. It is saved before any network
        // call, so a restart resumes the same request rather than starting another.
        val next = CosmosPendingPayment(scope, UUID.randomUUID().toString(), plan)
        try {
            CosmosPaymentStore.save(this, next)
        } catch (error: Exception) {
            toast("Не удалось сохранить запрос. Освободите память и повторите.")
            return
        }
        pending = next
        catalogWithPending = false
        cancellationNotice = null
        resetScroll = true
        // With orderId still null, this check creates the order.
        checkPayment()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) startPolling()
    }

    /**
     * Returns the launched Job so polling can join it. It returns null when the check is skipped.
     */
    private fun checkPayment(automatic: Boolean = false): Job? {
        if (busy || cancellationRequested || !current() || (automatic && checkoutDialog != null)) {
            return null
        }
        val request = pending ?: return null
        // Automatic checks only poll existing orders and never create one.
        if (automatic && request.orderId == null) return null
        busy = true
        // A manual check clears an old cancellation error so its result is shown.
        if (!automatic) cancellationNotice = null
        if (invoice?.status != "provisioned" && cancellationNotice == null) {
            message = if (request.orderId == null) "Готовим оплату…" else "Проверяем оплату…"
        }
        render()
        // The order is created when no orderId exists yet, and its status is fetched otherwise.
        operation = lifecycleScope.launch {
            val result = attempt {
                if (request.orderId == null) {
                    fetchCreate(auth, request.plan, request.requestId)
                } else {
                    fetchStatus(auth, request.orderId)
                }
            }
            if (!current()) {
                finish()
                return@launch
            }
            result.onSuccess { fetched ->
                receiptEmailRequired = false
                receiptEmail = ""
                if (fetched.status in setOf("paid", "provisioned")) {
                    catalogWithPending = false
                    // A status change to paid or provisioned scrolls to the top so the result is
                    // visible.
                    if (invoice?.status != fetched.status) resetScroll = true
                }
                invoice = fetched
                // The cancel flag is taken from the current pending request, not from the
                // snapshot, because requestCancellation may have set it while this request ran.
                pending = request.copy(
                    orderId = fetched.orderId,
                    cancelRequested = pending?.cancelRequested == true,
                )
                // A failed save is ignored. The request stays in memory and the next successful
                // check saves it again.
                runCatching { CosmosPaymentStore.save(this@CosmosRenewalActivity, pending!!) }
                message = when (fetched.status) {
                    "waiting_payment" -> {
                        if (catalogWithPending) {
                            "Есть незавершённый счёт. Продолжите прежнюю оплату или " +
                                "выберите другой тариф. Если деньги уже переведены, " +
                                "проверьте оплату перед новой покупкой."
                        } else if (fetched.checkoutUrl == null) {
                            "Ссылка пока недоступна. Проверяем автоматически; повторно платить не нужно."
                        } else {
                            "Нажмите кнопку оплаты с суммой. После оплаты вернитесь в Cosmos — " +
                                "мы автоматически проверим платёж."
                        }
                    }
                    "paid" -> if (fetched.orderType == "device_limit") {
                        "Оплата получена! Увеличиваем лимит устройств. Повторно платить не нужно."
                    } else {
                        "Оплата получена! Продлеваем подписку. Проверим автоматически — повторно платить не нужно."
                    }
                    "provisioned" -> if (fetched.orderType == "device_limit") {
                        "Оплата успешна! Лимит устройств увеличен. Обновляем данные…"
                    } else {
                        "Оплата успешна! Подписка продлена. Обновляем серверы…"
                    }
                    "canceled" -> "Этот счёт отменён или истёк. Можно выбрать тариф заново."
                    else -> "Платёжная система готовит счёт. Проверяем автоматически; повторно платить не нужно."
                }
                // Final and paid states drop any cancellation error. During automatic checks an
                // unresolved error stays on screen.
                if (fetched.status in setOf("provisioned", "paid", "canceled")) {
                    cancellationNotice = null
                } else if (automatic && cancellationNotice != null) {
                    message = cancellationNotice!!
                }
                // When the server returned an already existing unpaid order, a notice goes in
                // front of the message so the user knows the shown tariff may differ from the one
                // picked.
                if (
                    fetched.existingOrder &&
                    cancellationNotice == null &&
                    fetched.status in setOf("waiting_payment", "payment_pending")
                ) {
                    message = "У вас уже есть неоплаченный счёт. Его тариф и сумма " +
                        "показаны выше. $message"
                }
            }.onFailure { error ->
                val apiError = error as? CosmosAuthException
                // Either receipt error turns on the email prompt and returns to the payment view.
                if (
                    apiError?.errorCode == "receipt_email_required" ||
                    apiError?.errorCode == "receipt_email_invalid"
                ) {
                    receiptEmailRequired = true
                    catalogWithPending = false
                }
                message = if (automatic && cancellationNotice != null) {
                    cancellationNotice!!
                } else {
                    error(error)
                }
                // These errors make the stored request unusable. It is discarded, the plans are
                // emptied so the reload at the end runs, and the reason is kept for the next
                // catalog message.
                if (
                    apiError?.errorCode in setOf(
                        "price_changed",
                        "invalid_plan",
                        "consent_required",
                        "no_subscription",
                        "unlimited",
                    ) || promotionError(error)
                ) {
                    clearPendingReceipt()
                    pending = null
                    invoice = null
                    plans = emptyList()
                    consent = false
                    catalogNotice = error(error)
                    if (promotionError(error)) {
                        this@CosmosRenewalActivity.promoCode = ""
                        promoDraft = ""
                        promoMessage = error(error)
                    }
                }
            }
            // Renders the success first, then plays the tone and refreshes while busy is still
            // true, so no other operation starts during the refresh.
            if (result.isSuccess && invoice?.status == "provisioned") {
                render()
                playSuccessSound()
                // Manual checks always refresh. Automatic ones refresh only once per order. For
                // example, a second poll returning provisioned for the same order skips the
                // refresh.
                if (!automatic || refreshAttempted != invoice?.orderId) {
                    refreshAttempted = invoice?.orderId
                    refreshSubscription()
                }
            }
            // Checked again because refreshSubscription may have switched account data.
            if (!current()) {
                finish()
                return@launch
            }
            busy = false
            // An invoice whose checkout was dismissed and is not paid, or one cancelled while the
            // catalog was shown, is dropped so the user picks a plan again.
            if (
                (
                    invoice?.checkoutDismissed == true &&
                    invoice?.status !in setOf("paid", "provisioned")
                ) ||
                (catalogWithPending && invoice?.status == "canceled")
            ) {
                clearPendingReceipt()
                pending = null
                invoice = null
                catalogWithPending = false
                cancellationNotice = null
                consent = false
                resetScroll = true
                message = "Предыдущий счёт закрыт. Выберите тариф."
            }
            render()
            // The email dialog is opened only for checks the user started.
            if (receiptEmailRequired && !automatic) showReceiptEmail()
            // Loads plans when the catalog is shown, or there is no request, and nothing is loaded
            // yet.
            if ((catalogWithPending || pending == null) && plans.isEmpty()) loadPlans()
        }
        return operation
    }

    /**
     * Sets message only. The caller renders after it returns.
     */
    protected open suspend fun refreshSubscription() {
        if (!current()) return
        // A device-limit order refreshes only the device counter and leaves the subscription
        // alone.
        if (invoice?.orderType == "device_limit") {
            val devicesUpdated = attempt { fetchDevices(auth) }
            if (!current()) return
            if (devicesUpdated.isSuccess) devices = devicesUpdated.getOrNull()
            message = if (devicesUpdated.isSuccess) {
                "Оплата успешна! ${devices!!.summary}. Можно подключать устройства. " +
                    "Срок подписки не изменился."
            } else {
                "Оплата успешна! Лимит устройств увеличен. Не удалось обновить счётчик — " +
                    "повторите обновление. Повторно платить не нужно."
            }
            return
        }
        // While the VPN services run, no automatic update happens and the user is told to
        // disconnect first.
        if (CosmosVpnPresence.servicesActive()) {
            message = "Оплата успешна, подписка продлена! Текущее подключение продолжает работать — " +
                "можно перейти к серверам. Чтобы обновить данные в приложении, " +
                "отключите соединение и нажмите «Обновить подписку»."
            return
        }
        val updated = withContext(Dispatchers.IO) {
            refreshSubscriptionResult()
        }
        if (!current()) return
        // After an account refresh the active subscription may have changed, so the id is re-read
        // to keep current() and the presentation aligned.
        if (updated.isSuccess && auth.accountToken != null) {
            subscriptionId = MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB)
                .orEmpty()
        }
        message = if (updated.isSuccess) {
            "Оплата успешна! Подписка продлена, серверы обновлены. Выберите сервер и подключитесь."
        } else {
            "Оплата успешна, подписка продлена. Серверы пока не удалось обновить — " +
                "нажмите «Обновить подписку» ещё раз. Повторно платить не нужно."
        }
    }

    /**
     * Throws on every failed step, and runCatching turns the throw into a failed Result.
     */
    private suspend fun refreshSubscriptionResult(): Result<Unit> = runCatching {
        val accountToken = auth.accountToken
        if (accountToken == null) {
            // Without an account token the stored subscription is updated directly.
            val legacy = MmkvManager.decodeSubscriptions().firstOrNull {
                it.guid == subscriptionId && it.subscription.url == auth.subscriptionUrl
            } ?: error("Account changed")
            // The session and VPN state are re-checked under the store lock, and the update stops
            // if either changed.
            CosmosAccountStore.locked {
                if (!current() || CosmosVpnPresence.servicesActive()) error("Check failed.")
            }
            // The update counts as failed unless at least one configuration was imported.
            if (AngConfigManager.updateConfigViaSub(legacy, true).successCount <= 0) {
                error("Check failed.")
            }
        } else {
            val refreshed = CosmosAccountApi.account(accountToken)
            if (refreshed.subscriptionUrl == null) error("Check failed.")
            // The start time is taken before install so the timestamp check below can tell whether
            // install rewrote the active subscription.
            val startedAt = System.currentTimeMillis()
            if (!current()) error("Check failed.")
            CosmosAccountAccess.install(refreshed, epoch)
            val id = MmkvManager.decodeSettingsString(CosmosAccountStore.ACTIVE_SUB).orEmpty()
            // Install must have refreshed the active subscription. For example, with a start time
            // of 1000 and lastUpdated of 900, the refresh counts as failed.
            if ((MmkvManager.decodeSubscription(id)?.lastUpdated ?: 0L) < startedAt) {
                error("Check failed.")
            }
        }
    }

    private fun showReceiptEmail() {
        // Only one receipt dialog at a time, and none while a request runs.
        if (!current() || busy || receiptEmailDialog != null) return
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setSingleLine(true)
            hint = "name@example.com"
            contentDescription = "Почта для кассового чека"
            // Input is capped at 254 characters.
            filters = arrayOf(InputFilter.LengthFilter(254))
            setText(receiptEmail)
        }
        val frame = LinearLayout(this).apply {
            val margin = (24f * resources.displayMetrics.density).toInt()
            setPadding(margin, 0, margin, 0)
            addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        AlertDialog.Builder(this)
            .setTitle("Куда отправить чек?")
            .setMessage(
                "Укажите свою почту. На неё придёт кассовый чек; " +
                    "почта входа в аккаунт не изменится.",
            )
            .setView(frame)
            .setNegativeButton("Позже", null)
            .setPositiveButton("Продолжить", null)
            .create()
            .also { receiptEmailDialog = it }
            .apply {
                setOnDismissListener { receiptEmailDialog = null }
                setOnShowListener {
                    // The click handler is set after show, replacing the builder's default, so an
                    // invalid address keeps the dialog open instead of auto-dismissing.
                    getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        val value = input.text.toString().trim()
                        // Needs a well-formed address and rejects the two internal domain
                        // suffixes.
                        val valid =
                            Patterns.EMAIL_ADDRESS.matcher(value).matches() &&
                                !value.endsWith("@local.cabinet", ignoreCase = true) &&
                                !value.endsWith("@telegram.local", ignoreCase = true)
                        if (valid) {
                            receiptEmail = value
                            receiptEmailRequired = false
                            dismiss()
                            // Retries the purchase check, which sends the entered address through
                            // fetchCreate.
                            checkPayment()
                        } else {
                            input.error = "Введите действующий адрес почты"
                        }
                    }
                }
                show()
            }
    }

    private fun showServers() {
        // Only reachable after the order is provisioned.
        if (!current() || invoice?.status != "provisioned") return
        // Clears the finished request before leaving so a later launch does not resume it.
        clearCompletedReceipt()
        startActivity(
            Intent(this, CosmosActivity::class.java)
                .putExtra("show_servers", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }

    /**
     * On back, a finished purchase closes the screen and a cancelled invoice returns to fresh
     * plans. An open invoice first steps back to the catalog, and the next back press finishes.
     */
    private fun leaveCheckout() {
        if (invoice?.status == "provisioned") {
            clearCompletedReceipt()
            finish()
        } else if (invoice?.status == "canceled" && !catalogWithPending) {
            clearPendingReceipt()
            pending = null
            invoice = null
            consent = false
            cancellationNotice = null
            resetScroll = true
            loadPlans()
        } else if (pending != null && !catalogWithPending && invoice?.status != "provisioned") {
            showCatalogWithPending()
        } else {
            finish()
        }
    }

    /**
     * Removes the saved request only when it completed. Leaving with an unpaid order keeps it for
     * resumption.
     */
    private fun clearCompletedReceipt() {
        if (invoice?.status == "provisioned") clearPendingReceipt()
    }

    /**
     * Only the saved copy is deleted. Callers clear the in-memory request themselves.
     */
    private fun clearPendingReceipt() {
        pending?.let { CosmosPaymentStore.clear(this, it.scope, it.requestId) }
    }

    private fun showCatalogWithPending() {
        // Stays false when there is no request, so loadPlans behaves as a normal catalog.
        catalogWithPending = pending != null
        resetScroll = true
        // A cancellation error wins. Otherwise the text depends on whether the money has already
        // arrived.
        message = cancellationNotice
            ?: if (invoice?.status in setOf("paid", "provisioned")) {
                "Оплата получена. Дождитесь активации — повторно платить не нужно."
            } else {
                "Есть незавершённый счёт. Можно продолжить его оплату или выбрать другой тариф. " +
                    "При смене тарифа прежний счёт будет закрыт в приложении."
            }
        render()
        // Loads plans on the first visit to the catalog.
        if (plans.isEmpty() && !busy && !cancellationRequested) loadPlans()
    }

    private fun returnToPayment() {
        if (cancellationRequested) return
        catalogWithPending = false
        resetScroll = true
        render()
    }

    /**
     * With no replacement the dialog only closes the invoice. With one, the replacement plan is
     * bought after the invoice closes.
     */
    private fun showCancelDialog(replacement: CosmosRenewalPlan? = null) {
        if (!current()) { finish(); return }
        // There is nothing to cancel, so the dialog closes the screen.
        if (pending == null || invoice?.status in setOf("canceled", "provisioned")) {
            finish()
            return
        }
        if (checkoutDialog != null) return
        // Polling stops while the dialog is open, so a status change cannot move the screen
        // underneath it.
        polling?.cancel()
        polling = null
        // A paid invoice can no longer be cancelled, and the dialog offers a re-check instead.
        val paid = invoice?.status == "paid"
        checkoutDialog = AlertDialog.Builder(this)
            .let { builder ->
                if (paid) {
                    builder
                        .setTitle("Оплата уже получена")
                        .setMessage(
                            "Покупка активируется. Отмена счёта больше недоступна; " +
                                "повторно платить не нужно.",
                        )
                        .setPositiveButton("Проверить оплату") { _, _ -> checkPayment() }
                } else {
                    builder
                        .setTitle(replacement?.let {
                            "Выбрать ${it.period.lowercase()} за ${it.price}?"
                        } ?: "Закрыть этот счёт?")
                        .setMessage(
                            "Уберём прежний счёт из текущей покупки" +
                                (if (replacement == null) " и откроем тарифы" else " и подготовим оплату выбранного тарифа") +
                                ". Если деньги уже переведены, сначала проверьте оплату — " +
                                "платить ещё раз не нужно. Закрытие счёта не является " +
                                "возвратом денег; поступившая оплата будет учтена.",
                        )
                        .setPositiveButton("Отменить счёт") { _, _ ->
                            requestCancellation(replacement)
                        }
                }
            }
            .setNeutralButton("Закрыть экран") { _, _ -> finish() }
            .setNegativeButton("Остаться", null)
            .create()
        // Runs however the dialog closes. It resumes polling after 10 seconds unless a
        // cancellation started or the screen is leaving.
        checkoutDialog?.setOnDismissListener {
            checkoutDialog = null
            if (
                !cancellationRequested &&
                !isFinishing &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                startPolling(initialDelay = 10_000L)
            }
        }
        checkoutDialog?.show()
    }

    private fun confirmCancel() {
        if (current()) showCancelDialog()
    }

    /**
     * The cancel flag is saved before anything else, so a restart during cancellation resumes it
     * through onCreate.
     */
    private fun requestCancellation(replacement: CosmosRenewalPlan? = null) {
        if (
            !current() ||
            cancellationRequested
        ) return
        val request = pending ?: return
        val next = request.copy(cancelRequested = true)
        try {
            CosmosPaymentStore.save(this, next)
        } catch (error: Exception) {
            toast("Не удалось сохранить закрытие счёта. Повторите попытку.")
            return
        }
        pending = next
        cancellationRequested = true
        polling?.cancel()
        polling = null
        cancellationNotice = null
        // The text tells the user when the cancellation must first wait for an ongoing check.
        message = if (busy) {
            "Дожидаемся текущей проверки, затем отменим счёт…"
        } else {
            "Отменяем счёт…"
        }
        render()
        // Waits for the running create or status request so the cancellation reads its final
        // orderId.
        val running = operation
        cancellation = lifecycleScope.launch {
            running?.join()
            val orderId = pending?.orderId
            // With no orderId there is nothing on the server. The result is success with null,
            // which counts as closed.
            val result = attempt { orderId?.let { fetchCancel(auth, it) } }
            if (!current()) {
                finish()
                return@launch
            }
            cancellationRequested = false
            result.onSuccess { closed ->
                if (closed == null || closed.status == "canceled") {
                    clearPendingReceipt()
                    pending = null
                    invoice = null
                    catalogWithPending = false
                    resetScroll = true
                    message = "Предыдущий счёт закрыт. Выберите тариф."
                } else {
                    invoice = closed
                }
            }.onFailure { error ->
                cancellationNotice = error(error)
                message = error(error)
            }
            render()
            // Once the invoice is gone, either the replacement purchase starts or the catalog
            // reloads.
            if (pending == null) {
                if (replacement != null) createPayment(replacement) else loadPlans()
            }
        }
    }

    private fun playSuccessSound() {
        val order = invoice
        // The tone is played only for a provisioned order on a resumed, current screen.
        if (
            order == null ||
            order.status != "provisioned" ||
            !current() ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) return
        // Returns when the store does not grant the claim for this order.
        if (!CosmosPaymentStore.claimSuccessSound(this, order.orderId)) return
        val audio = getSystemService(AudioManager::class.java) ?: return
        val notifications = getSystemService(NotificationManager::class.java) ?: return
        // Stays silent in silent or vibrate mode, with notification volume at 0, or while any
        // do-not-disturb filter is active.
        if (
            audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
            audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0 ||
            notifications.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        ) return
        runCatching {
            releaseSound()
            // A 180 ms acknowledgement tone at half volume. The generator is released 250 ms
            // later, after the tone ends.
            sound = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50).apply {
                startTone(ToneGenerator.TONE_PROP_ACK, 180)
            }
            soundHandler.postDelayed({ releaseSound() }, 250L)
        }.onFailure { releaseSound() }
    }

    private fun releaseSound() {
        // Drops any scheduled release before releasing now, so a stale callback cannot release a
        // newer generator.
        soundHandler.removeCallbacksAndMessages(null)
        runCatching { sound?.release() }
        sound = null
    }

    /**
     * Wraps a suspending call in a Result. Coroutine cancellation is rethrown so a cancelled job
     * really stops, and kotlinx's CancellationException is this same JVM class.
     */
    private suspend fun <T> attempt(action: suspend () -> T): Result<T> = try {
        Result.success(action())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }

    /**
     * These three codes mean the promo itself failed, not the purchase.
     */
    private fun promotionError(error: Throwable?): Boolean {
        return (error as? CosmosAuthException)?.errorCode in setOf(
            "promo_invalid",
            "promo_expired",
            "promo_exhausted",
        )
    }

    /**
     * Price and promo errors get fixed texts. Other API errors use the server's userMessage, and
     * everything else gets a connectivity notice that says not to pay again.
     */
    private fun error(error: Throwable): String = when ((error as? CosmosAuthException)?.errorCode) {
        "price_changed" ->
            "Цена изменилась. Мы обновили тарифы — проверьте итоговую сумму и подтвердите покупку заново."
        "promo_invalid" ->
            "Промокод не найден или не подходит для этой покупки. Проверьте код."
        "promo_expired" ->
            "Срок действия промокода истёк. Можно выбрать другой код или оплатить по действующим тарифам."
        "promo_exhausted" ->
            "Промокод больше недоступен: лимит использований исчерпан."
        else -> (error as? CosmosAuthException)?.userMessage
            ?: "Связь временно недоступна. Вернитесь в приложение после оплаты или нажмите " +
                "«Проверить оплату» — повторно платить не нужно."
    }

    private fun open(url: String) = CosmosBrowser.open(this, url)

    private fun toast(text: String) =
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * Only view and form state is saved here. The pending request lives in CosmosPaymentStore, and
     * the invoice is fetched again on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        renewal?.selectedPlanKey?.let { outState.putString("selected_plan", it) }
        outState.putBoolean("receipt_email_required", receiptEmailRequired)
        outState.putString("promo_code", promoCode)
        outState.putString("promo_draft", promoDraft)
        outState.putString("promo_message", promoMessage)
        outState.putBoolean("consent", consent)
        outState.putBoolean("catalog_with_pending", catalogWithPending)
        super.onSaveInstanceState(outState)
    }
}
