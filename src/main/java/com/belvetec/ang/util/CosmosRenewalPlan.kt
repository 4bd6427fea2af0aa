/*
 * Holds one renewal plan or device add-on and derives Russian display strings from it: a period
 * label, ruble prices with ru-RU grouping, a gift-days label and a per-month estimate. A positive
 * devices count switches period, paymentExplanation and monthlyPrice to one-time purchase wording;
 * otherwise months drives them.
 */
package com.belvetec.ang.util

import java.text.NumberFormat
import java.util.Locale

data class CosmosRenewalPlan(
    val key: String,
    val months: Int,
    val amountRubles: Int,
    val devices: Int = 0,
    val originalAmountRub: Int = amountRubles,
    val discountPercent: Int = 0,
    val promoDiscountPercent: Int = 0,
    val discountLabel: String = "",
    val promoCode: String = "",
    val bonusDays: Int = 0,
) {
    val period: String
        get() = when {
            devices > 0 -> {
                // Russian plural form for the device count
                val word = when {
                    // The teens are tested first so 11 to 14 take the genitive plural; for example
                    // 12 gives "устройств", while 22 falls to the 2..4 branch and gives
                    // "устройства".
                    devices % 100 in 11..14 -> "устройств"
                    devices % 10 == 1 -> "устройство"
                    devices % 10 in 2..4 -> "устройства"
                    else -> "устройств"
                }
                "+$devices $word"
            }
            months == 1 -> "1 месяц"
            months == 3 -> "3 месяца"
            else -> "$months месяцев"
        }

    val price: String get() = "${NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU")).format(amountRubles)} ₽"
    val originalPrice: String get() = "${NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU")).format(originalAmountRub)} ₽"
    /**
     * Because originalAmountRub defaults to amountRubles, this stays false unless a higher
     * original price is passed.
     */
    val discounted: Boolean get() = originalAmountRub > amountRubles

    val giftLabel: String
        get() {
            // Russian plural form for the day count
            val word = when {
                bonusDays % 100 in 11..14 -> "дней"
                bonusDays % 10 == 1 -> "день"
                bonusDays % 10 in 2..4 -> "дня"
                else -> "дней"
            }
            return "$bonusDays $word"
        }

    val paymentExplanation: String get() = if (devices > 0) {
        "Разовая покупка: $period. Срок подписки не изменится."
    } else {
        "Одним платежом за $period." + if (bonusDays > 0) " Подарок: +$giftLabel." else ""
    }

    val monthlyPrice: String get() = if (devices > 0) {
        "Разовая покупка"
    } else {
        // coerceAtLeast(1) keeps a zero or negative months value from dividing by zero; for
        // example, 2990 over 12 gives about 249.17.
        val value = amountRubles.toDouble() / months.coerceAtLeast(1)
        "≈ ${NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).apply { maximumFractionDigits = 2 }.format(value)} ₽ / мес."
    }
}
