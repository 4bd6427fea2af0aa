/*
 * Cancels the activity's pending invoice once any running poll job ends, then decides what the
 * screen shows next. A draft without an order id is first matched to an invoice; certain rejection
 * codes, or a promotion error, discard the draft and reload plans. Otherwise a final cached status
 * is reused or the order result is fetched, and each status maps to a message. A confirmed
 * cancellation clears local state and either buys the replacement plan or reloads plans. Every
 * suspension is followed by a current() check that finishes the activity when it fails.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.Lifecycle
import com.belvetec.ang.handler.CosmosPaymentStore
import com.belvetec.ang.util.CosmosAuthException
import com.belvetec.ang.util.CosmosPaymentInvoice
import com.belvetec.ang.util.CosmosRenewalPlan
import kotlinx.coroutines.Job

internal suspend fun CosmosRenewalActivity.cancelPendingRequest(
    activePollTask: Job?,
    replacementPlan: CosmosRenewalPlan?
) {
    // Waiting here keeps the poll job's updates from racing with the state this cancellation
    // changes.
    activePollTask?.join()
    if (!current()) { finish(); return }
    val snapshot = pending
    if (snapshot == null) {
        cancellationRequested = false
        render()
        if (plans.isEmpty()) loadPlans()
        return
    }
    busy = true
    message = "Отменяем счёт…"
    render()
    var orderIdResolution: Result<CosmosPaymentInvoice>? = null
    if (snapshot.orderId == null) {
        // attempt wraps recovered() in a Result, so a failure is inspected below instead of being
        // thrown.
        orderIdResolution = attempt { recovered(snapshot) }
    }
    if (!current()) { finish(); return }
    orderIdResolution?.getOrNull()?.let { resolvedInvoice ->
        invoice = resolvedInvoice
        pending = snapshot.copy(orderId = resolvedInvoice.orderId)
        // Saving the resolved order id is best-effort: a failure here is swallowed.
        runCatching {
            CosmosPaymentStore.save(
                this,
                pending!!
            )
        }
    }
    val orderlessRejectionCodes =
        setOf("price_changed", "invalid_plan", "consent_required", "no_subscription", "unlimited")
    // Only a failed recovery can match here; when the draft already has an order id,
    // orderIdResolution stays null and this is skipped.
    if ((orderIdResolution?.exceptionOrNull() as? CosmosAuthException)?.errorCode in orderlessRejectionCodes ||
        promotionError(orderIdResolution?.exceptionOrNull())
    ) {
        // No order exists yet, so discard the local draft and reload the plans.
        clearPendingReceipt()
        pending = null
        invoice = null
        consent = false
        if (promotionError(orderIdResolution?.exceptionOrNull())) {
            promoCode = ""
            promoDraft = ""
            promoMessage = error(orderIdResolution!!.exceptionOrNull()!!)
        }
        busy = false
        cancellationRequested = false
        catalogWithPending = false
        cancellationNotice = null
        resetScroll = true
        loadPlans()
        return
    }
    val orderId = pending?.orderId
    val result = when {
        // A cached paid, provisioned or canceled invoice is reused without another result lookup.
        invoice?.status in setOf("paid", "provisioned", "canceled") ->
            Result.success(invoice!!)
        orderId != null -> attempt { result(orderId) }
        else -> Result.failure(
            orderIdResolution?.exceptionOrNull() ?: IllegalStateException("Pending creation")
        )
    }
    if (!current()) { finish(); return }
    result.onSuccess {
        invoice = it
        if (it.status in setOf("paid", "provisioned")) {
            // Paid or provisioned invoices are stored again with isSaved set to false.
            pending = pending?.copy(isSaved = false)
            pending?.let { saved ->
                runCatching { CosmosPaymentStore.save(this, saved) }
            }
        }
        message = when (it.status) {
            "paid" -> "Оплата уже получена. Активируем покупку — отменять и платить повторно не нужно."
            "provisioned" -> if (it.orderType == "device_limit")
                "Оплата уже прошла, лимит устройств увеличен!"
            else
                "Оплата уже прошла, подписка продлена!"
            "canceled" -> "Счёт отменён. Выберите другой срок."
            else -> "Отмену пока не удалось подтвердить. Счёт сохранён. Повторите отмену или проверьте оплату."
        }
    }
    result.onFailure {
        val authError = it as? CosmosAuthException
        message = authError?.userMessage ?: "Отмену пока не удалось подтвердить. Счёт сохранён — повторите отмену или проверьте оплату."
    }
    // On provisioned success the sound plays and the order id goes into refreshAttempted before
    // the subscription refresh.
    if (result.isSuccess && invoice?.status == "provisioned") {
        resetScroll = true
        render()
        playSuccessSound()
        refreshAttempted = invoice?.orderId
        refreshSubscription()
    }
    if (!current()) { finish(); return }
    busy = false
    cancellationRequested = false
    // Example: success with status pending and checkoutDismissed true counts as canceled; paid
    // with checkoutDismissed true does not.
    val canceled = result.isSuccess &&
        (invoice?.status == "canceled" ||
            (invoice?.checkoutDismissed == true && invoice?.status !in setOf("paid", "provisioned")))
    if (canceled) {
        clearPendingReceipt()
        pending = null
        invoice = null
        refreshAttempted = null
        cancellationNotice = null
        catalogWithPending = false
        resetScroll = true
        // The replacement is bought at once only while consent is still set and the plan is in the
        // loaded list; otherwise consent resets.
        if (replacementPlan != null && consent && plans.contains(replacementPlan)) {
            selected = replacementPlan.key
            render()
            createPayment(replacementPlan)
        } else {
            consent = false
            loadPlans()
        }
    } else {
        // The message stays visible as a notice unless the invoice is already paid or provisioned.
        if (invoice?.status !in setOf("paid", "provisioned")) {
            cancellationNotice = message
        }
        if (invoice?.status == "provisioned") {
            // The purchase is already activated: show the outcome instead of the pending catalog.
            catalogWithPending = false
            resetScroll = true
            render()
        } else {
            showCatalogWithPending()
        }
    }
    // Polling restarts with 20_000 only if the activity is at least RESUMED.
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) startPolling(20_000)
}
