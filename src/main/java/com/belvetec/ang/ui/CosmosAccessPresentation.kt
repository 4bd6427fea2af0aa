/*
 * Turns a subscription access record, or bare usage numbers when there is no record, into Russian
 * UI text about expiry, server-side disabling or traffic limits, and device-limit overuse. The
 * factory first derives flags, then picks a title by priority. It then builds a multi-paragraph
 * explanation and, separately, a compact one-line message. Dates are printed in the device's
 * default time zone, so the same blockAt can read differently on different devices.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosSubscriptionAccess
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Русские формулировки подписки, доступа к VPN и лимита устройств.
 *
 * Текст различает три состояния:
 * - доступ отключён сервером или это ограничение трафика;
 * - срок подписки истёк;
 * - достигнут лимит устройств и действует предупреждение 24 часа.
 */
data class CosmosAccessPresentation(
    val title: String = "",
    val message: String = "",
    val expired: Boolean = false,
    val deviceIssue: Boolean = false,
    val blocked: Boolean = false,
    val shortMessage: String = ""
) {
    companion object {
        /**
         * nowSeconds defaults to the current Unix time in seconds and is used by every deadline
         * comparison, so pass it explicitly for deterministic output.
         */
        fun from(
            access: CosmosSubscriptionAccess?,
            expireFallback: Long? = null,
            used: Int? = null,
            limit: Int? = null,
            unlimited: Boolean = false,
            nowSeconds: Long = System.currentTimeMillis() / 1000L
        ): CosmosAccessPresentation {
            // The record's expiry wins; the fallback is used only when the record or its expiry is
            // null.
            val expireAt = access?.expireSeconds ?: expireFallback
            // A zero or negative expiry means no expiry, so expireAt = 0 never marks the
            // subscription expired on its own.
            val expired = access?.status == "EXPIRED" ||
                (expireAt != null && expireAt > 0L && expireAt <= nowSeconds)
            val blocked = access?.deviceLimitBlocked == true
            // With a record, the server's flag is used as is; without one it is computed locally,
            // e.g. used 4, limit 3, not unlimited gives true, while limit 0 never counts as
            // exceeded.
            val exceeded = if (access != null) {
                access.deviceLimitExceeded
            } else {
                !unlimited && used != null && limit != null && limit > 0 && used > limit
            }

            val deviceIssue = blocked || exceeded
            // A null record gives a null status, which is not in the list, so statusBlocked is
            // false.
            val statusBlocked = access?.status in listOf("DISABLED", "LIMITED")
            // The order sets priority: a device block outranks expiry, which outranks a disabled
            // or limited status, so an expired and disabled subscription gets the expiry title.
            val lead = when {
                blocked -> "Подписка заблокирована за превышение устройств"
                expired -> "Срок подписки истёк"
                statusBlocked -> "Подписка недоступна"
                exceeded -> "Превышен лимит устройств"
                else -> ""
            }

            val lines = mutableListOf<String>()
            // The status paragraph is skipped when a block or expiry already explains the
            // situation, so the two causes don't compete.
            if (statusBlocked && !blocked && !expired) {
                lines += if (access?.status == "LIMITED") {
                    "Доступ ограничен по трафику. Откройте личный кабинет для проверки."
                } else {
                    "Доступ отключён на сервере. Причину можно проверить в личном кабинете."
                }
            }

            if (expired) {
                lines += "Срок подписки истёк. Продлите подписку, чтобы снова пользоваться подключением."
            }

            if (deviceIssue) {
                if (used != null && limit != null && !unlimited) {
                    lines += "Зарегистрировано $used из $limit устройств."
                }
                // Deadline wording applies only while the subscription is not yet blocked; a
                // blockAt at or before now is reported as a missed deadline instead of a date.
                if (!blocked) {
                    val blockAt = access?.blockAt
                    lines += if (blockAt != null && blockAt > nowSeconds) {
                        val date = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT)
                            .format(Instant.ofEpochSecond(blockAt).atZone(ZoneId.systemDefault()))
                        "Устраните превышение до $date. Сервер даёт 24 часа после предупреждения, затем блокирует подписку."
                    } else {
                        if (blockAt != null) {
                            "Срок устранения превышения истёк. Обновите статус подписки."
                        } else {
                            "Если превышение сохранится, подписка будет заблокирована после 24 часов с момента предупреждения. Точный срок появится после обновления статуса."
                        }
                    }
                }
                // Recovery advice is added for every device issue, whether blocked or only warned.
                lines += "Увеличьте лимит или сбросьте все устройства и получите новую ссылку. Старая ссылка перестанет работать на всех устройствах."
                if (expired) {
                    lines += "Увеличение лимита и сброс устройств не продлевают срок подписки."
                }
            }

            // Falls back to a generic phrase when counts are unknown or unlimited, so the text
            // never shows "null из null".
            val deviceText = if (used != null && limit != null && !unlimited) {
                "$used из $limit устройств"
            } else {
                "лимит устройств"
            }

            // The short message follows the same priority as the title but is built apart from
            // lines, except in the disabled or limited case.
            var message = ""
            val blockAt = access?.blockAt
            if (blocked) {
                message = "Превышен лимит: $deviceText." +
                    if (expired) " Также истёк срок подписки." else " Выберите способ восстановления доступа."
            } else if (exceeded) {
                val block = if (blockAt != null && blockAt > nowSeconds) {
                    // Uses a shorter day-month format than the full text, e.g. "05.03, 14:30".
                    val date = DateTimeFormatter.ofPattern("dd.MM, HH:mm", Locale.ROOT)
                        .format(Instant.ofEpochSecond(blockAt).atZone(ZoneId.systemDefault()))
                    "Устраните превышение до $date — затем возможна блокировка (24 часа после предупреждения)."
                } else {
                    if (blockAt != null) {
                        "Срок предупреждения истёк. Обновите статус."
                    } else {
                        "На устранение превышения — 24 часа после предупреждения сервера, затем блокировка."
                    }
                }
                message = "$deviceText. $block" + (if (expired) "\nСрок подписки также истёк." else "")
            } else if (expired) {
                message = "Продлите подписку, чтобы снова подключиться."
            } else if (statusBlocked) {
                // lines is never empty here: statusBlocked with neither block nor expiry always
                // adds the status paragraph, and there are no device paragraphs.
                message = lines.firstOrNull().orEmpty()
            }

            // The blocked output also covers expiry and server status, but a device overuse that
            // has only been warned about leaves it false; message joins the paragraphs with blank
            // lines.
            return CosmosAccessPresentation(
                title = lead,
                message = lines.joinToString("\n\n"),
                expired = expired,
                deviceIssue = deviceIssue,
                blocked = expired || blocked || statusBlocked,
                shortMessage = message
            )
        }
    }
}
