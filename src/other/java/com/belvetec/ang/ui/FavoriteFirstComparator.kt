/*
 * Swapping the arguments reverses the natural order, so greater favorite values sort first.
 */
package com.belvetec.ang.ui

import java.util.Comparator

class FavoriteFirstComparator : Comparator<CosmosServerRow> {
    override fun compare(o1: CosmosServerRow, o2: CosmosServerRow): Int =
        compareValues(o2.favorite, o1.favorite)
}
