package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosServerPresentation
import kotlin.comparisons.compareValues

// Orders server rows by their delay sort key.
private class CosmosActivityRefreshComparator : Comparator<CosmosServerRow> {
    override fun compare(left: CosmosServerRow, right: CosmosServerRow): Int {
        // Rows with equal keys compare as zero, so a stable sort keeps their previous order.
        return compareValues(
            CosmosServerPresentation.delaySortKey(left.delay),
            CosmosServerPresentation.delaySortKey(right.delay)
        )
    }
}
