/*
 * Wraps the outcome of an account install and turns it into a user message or a thrown failure.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.util.CosmosAuthException
import com.belvetec.ang.util.CosmosDeviceAccessException

data class CosmosAccountInstallResult(
    val hasSubscription: Boolean,
    val update: SubscriptionUpdateResult?,
) {
    /**
     * True only when a subscription exists and its update loaded at least one config with nothing
     * failed or skipped; for example 1 success, 5 configs, 0 failures and 0 skips counts as
     * updated.
     */
    val serversUpdated: Boolean
        get() = hasSubscription &&
            update != null &&
            update.successCount > 0 &&
            update.configCount > 0 &&
            update.failureCount == 0 &&
            update.skipCount == 0

    val message: String
        get() = when {
            serversUpdated -> "Данные подписки обновлены."

            // An update error code is shown through CosmosDeviceAccessException's message, ahead
            // of the generic subscription texts.
            update?.errorCode != null -> {
                CosmosDeviceAccessException(update.errorCode).message.orEmpty()
            }

            hasSubscription -> "Вход выполнен, но серверы не обновились. Проверьте интернет и срок подписки, затем нажмите обновление."

            else -> "Подписки пока нет. Попробуйте бесплатные 3 дня или выберите тариф."
        }

    fun requireServersUpdated() {
        if (!serversUpdated) {
            throw CosmosAuthException("Доступ мог уже активироваться, но серверы ещё не загружены. Нажмите «Проверить активацию».", PENDING)
        }
    }

    private companion object {
        const val PENDING = "subscription_download_pending"
    }
}
