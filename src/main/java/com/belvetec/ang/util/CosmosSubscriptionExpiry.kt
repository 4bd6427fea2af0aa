/*
 * Reads an expire timestamp in epoch seconds from a semicolon-separated header and turns it into a
 * Russian display line. parse returns the value or null, and describe takes that result: null or
 * out-of-range values show as unspecified, and zero shows as unlimited.
 */
package com.belvetec.ang.util

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object CosmosSubscriptionExpiry {
    private const val MAX_EXPIRE_SECONDS = 253_402_300_799L
    private const val SECONDS_PER_DAY = 86_400L
    private val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT)

    fun parse(header: String?): Long? {
        header ?: return null
        // Exactly one expire key is required, so a duplicate or missing key makes singleOrNull
        // return null.
        val expire = header.split(';')
            .filter { it.substringBefore('=').trim().equals("expire", ignoreCase = true) }
            .singleOrNull()
            ?.takeIf { it.contains('=') }
            ?.substringAfter('=')
            ?.trim()
        // The digit-only check rejects signed text such as +5 or -5, which toLongOrNull would
        // otherwise accept.
        if (expire.isNullOrEmpty() || !expire.all { it in '0'..'9' }) return null
        val seconds = expire.toLongOrNull() ?: return null
        return seconds.takeIf { it in 0..MAX_EXPIRE_SECONDS }
    }

    fun describe(expireSeconds: Long?, nowMillis: Long = System.currentTimeMillis()): String {
        if (expireSeconds == null || expireSeconds !in 0..MAX_EXPIRE_SECONDS) return "Срок не указан"
        if (expireSeconds == 0L) return "Без ограничения срока"
        val expiresAt = Instant.ofEpochSecond(expireSeconds)
        val dateText = dateFormat.format(expiresAt.atZone(ZoneId.systemDefault()))
        val left = Duration.between(Instant.ofEpochMilli(nowMillis), expiresAt)
        // Whole days round up, so 86,401 seconds left gives 1 + 1 = 2 days, while exactly 172,800
        // seconds gives 2.
        val remaining = when {
            left.isNegative || left.isZero -> "Истекла"
            left.seconds < SECONDS_PER_DAY -> "Осталось меньше суток"
            else -> "Осталось ${left.seconds / SECONDS_PER_DAY + if (left.seconds % SECONDS_PER_DAY == 0L && left.nano == 0) 0 else 1} дн."
        }
        return "До $dateText · $remaining"
    }
}
