/*
 * Moves focus to a list position once, after the next layout, but only if the target row still
 * holds the expected item.
 */
package com.belvetec.ang.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class FocusAdjacentLayoutListener(
    private val homeView: CosmosHomeView,
    private val list: RecyclerView,
    private val target: Int,
    private val targetId: String?,
    private val globalPosition: Int
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Detaches before anything else, so it fires once only.
        view.removeOnLayoutChangeListener(this)
        // Skips focusing if the home view has switched recyclers or the row at target no longer
        // carries targetId.
        if (homeView.recycler === list && homeView.adapter.rows.getOrNull(target)?.id == targetId) {
            CosmosHomeView.ServerHolder.focusTarget(list, globalPosition)
        }
    }
}
