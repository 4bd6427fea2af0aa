/*
 * Formats server labels and filters and orders CosmosServerRow lists for display. filter applies
 * every condition together. It then returns rows in recent-use order when a recent list is given,
 * or in the chosen Sort otherwise. country both labels a flag and supplies the value the country
 * filter compares against.
 */
package com.belvetec.ang.ui

import java.text.Collator
import java.util.Locale

internal object CosmosServerCatalog {
    enum class Sort(val title: String) {
        FAVORITES("Сначала избранные"),
        PING("По пингу"),
        NAME("По названию")
    }

    fun country(flag: String): String {
        val points = flag.codePoints().toArray()
        // Anything but exactly two regional indicator symbols yields an empty string, so such rows
        // never match a non-blank country filter.
        if (points.size != 2 || !points.all { it in 0x1F1E6..0x1F1FF }) return ""
        val code = points.map { (it - 0x1F1A5).toChar() }.joinToString("")
        return Locale("", code).getDisplayCountry(Locale("ru"))
    }

    fun delayText(delay: Long, checking: Boolean = false): String {
        return when {
            checking -> "Проверяется…"
            delay < 0 -> "Нет ответа"
            delay == 0L -> "Не проверен"
            else -> "$delay мс"
        }
    }

    fun filter(
        rows: List<CosmosServerRow>,
        query: String,
        country: String,
        favoritesOnly: Boolean,
        recentIds: List<String>?,
        sort: Sort
    ): List<CosmosServerRow> {
        // Keeps the first five distinct ids with their position, e.g. [b, a, b, c] gives b=0, a=1,
        // c=2; a non-null list limits rows to those ids, and an empty one leaves none.
        val recentRanks = recentIds?.distinct()?.take(5)?.withIndex()?.associate { it.value to it.index }
        val filtered = rows.filter { row ->
            (!favoritesOnly || row.favorite) &&
                (country.isBlank() || country(row.flag) == country) &&
                (recentRanks == null || recentRanks.containsKey(row.id)) &&
                (query.isBlank() ||
                        row.title.contains(query.trim(), ignoreCase = true) ||
                        row.detail.contains(query.trim(), ignoreCase = true))
        }
        // A recent list overrides sort: rows come back in recent order.
        recentRanks?.let { ranks -> return filtered.sortedBy { ranks[it.id] } }
        val collator = Collator.getInstance(Locale("ru"))
        return when (sort) {
            Sort.FAVORITES -> filtered.sortedByDescending { it.favorite }
            // Zero and negative delays (unchecked or unreachable) sort after every measured one.
            Sort.PING -> filtered.sortedBy { if (it.delay > 0) it.delay else Long.MAX_VALUE }
            Sort.NAME -> filtered.sortedWith { a, b -> collator.compare(a.title, b.title) }
        }
    }
}
