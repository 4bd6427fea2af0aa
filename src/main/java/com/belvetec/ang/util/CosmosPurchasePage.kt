/*
 * Page produced by parse; a non-null next equals the last item's id.
 */
package com.belvetec.ang.util

data class CosmosPurchasePage(val items: List<CosmosPurchase>, val next: Long?)
