/*
 * Holds the UI state of a free three-day trial offer and derives from it the button label, the
 * explanatory text and whether activation can start. The two companion functions rebuild that
 * state after an availability check or a failed activation, always leaving busy and checking
 * false. Codes in definitiveErrors become the unavailable reason, which description turns into a
 * message.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosTrialStatus

data class CosmosTrialPresentation(
    val busy: Boolean = false,
    val checking: Boolean = false,
    val pending: Boolean = false,
    val unavailable: String? = null,
    val eligible: Boolean = false
) {
    /**
     * Pending alone does not block activation, so a pending trial can be pressed again to recheck.
     */
    val canActivate: Boolean
        get() = eligible && !busy && !checking && unavailable == null

    val buttonText: String
        get() = when {
            busy -> "Активируем пробные 3 дня…"
            checking -> "Проверяем пробный период…"
            pending -> "Проверить активацию"
            else -> "Попробовать бесплатно — 3 дня"
        }

    val description: String
        get() = when (val reason = unavailable) {
            null -> "3 дня за 0 ₽ · Предоставляется один раз"
            "invalid_token", "session_expired" -> "Срок входа истёк. Выйдите из аккаунта и войдите снова."
            "subscription_active" -> "Подписка уже активна. Нажмите ↻, чтобы загрузить серверы."
            "trial_used" -> "Пробный период уже использован. Выберите удобный тариф."
            "email_verification_required" -> "Для пробных 3 дней подтвердите почту в личном кабинете и обновите аккаунт."
            "disposable_email" -> "Для пробных 3 дней нужна постоянная почта. Измените и подтвердите адрес в личном кабинете, затем обновите аккаунт."
            "status_unavailable" -> "Не удалось проверить пробные 3 дня. Нажмите ↻, чтобы повторить."
            else -> "Пробный период недоступен для этого аккаунта."
        }

    companion object {
        // Error codes that keep the trial unavailable; any other code is treated as transient
        private val definitiveErrors = setOf(
            "trial_used",
            "email_verification_required",
            "disposable_email",
            "session_expired",
            "invalid_token"
        )

        internal fun afterAvailability(
            before: CosmosTrialPresentation,
            status: CosmosTrialStatus?,
            errorCodeIn: String?
        ): CosmosTrialPresentation {
            // A non-definitive code such as "timeout" becomes null here, so it neither blocks the
            // trial nor shows as a reason.
            val errorCode = (errorCodeIn ?: status?.reason)?.takeIf(definitiveErrors::contains)
            // Example: before.pending true, status null, error "timeout" gives pending true,
            // eligible true and unavailable null, so the button reads "Проверить активацию".
            val pending = errorCode == null &&
                (status?.pending == true ||
                    status?.reason == "trial_pending" ||
                    ((status == null || status.eligible) && before.pending))
            // Pending implies eligible, keeping canActivate true while awaiting confirmation.
            val eligible = errorCode == null && (status?.eligible == true || pending)
            return CosmosTrialPresentation(
                pending = pending,
                // A definitive error wins; otherwise a reason is shown only when not pending and not eligible
                unavailable = errorCode ?: if (pending) null else if (status == null) "status_unavailable" else if (!status.eligible) status.reason ?: "unavailable" else null,
                eligible = eligible
            )
        }

        /**
         * A null or unlisted code such as "network" yields pending true and eligible true, whereas
         * the three listed request errors yield pending false but stay eligible.
         */
        internal fun afterActivationError(errorCode: String?): CosmosTrialPresentation {
            val definitive = errorCode?.takeIf(definitiveErrors::contains)
            return CosmosTrialPresentation(
                pending = definitive == null && errorCode !in setOf("rate_limited", "consent_required", "invalid_request"),
                unavailable = definitive,
                eligible = definitive == null
            )
        }
    }
}
