/*
 * Presents one prebuilt LinearLayout column as the only item of a RecyclerView adapter, so the
 * view needs no binding.
 */
package com.belvetec.ang.ui

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class ConnectionHeaderAdapter(
    private val column: LinearLayout
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConnectionHeaderHolder =
        ConnectionHeaderHolder(column)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit

    override fun getItemCount(): Int = 1
    /**
     * The fixed id 0, together with stable ids, keeps the single item's identity across change
     * notifications.
     */
    override fun getItemId(position: Int): Long = 0L
}
