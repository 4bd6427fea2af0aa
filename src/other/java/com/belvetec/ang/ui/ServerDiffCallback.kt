/*
 * Tells DiffUtil how two server row lists relate. Rows match by id, and their content counts as
 * unchanged only if the rows are equal, no status change happened and the selection state is the
 * same.
 */
package com.belvetec.ang.ui

import androidx.recyclerview.widget.DiffUtil

class ServerDiffCallback(
    private val previous: List<CosmosServerRow>,
    private val next: List<CosmosServerRow>,
    private val statusChanged: Boolean,
    private val previousSelection: String?,
    private val selectedId: String?
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = previous.size
    override fun getNewListSize(): Int = next.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        previous[oldItemPosition].id == next[newItemPosition].id
    /**
     * Any status change marks every matched row as changed. A row that was previousSelection but
     * is not selectedId also differs, even if it is otherwise equal.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        !statusChanged &&
            previous[oldItemPosition] == next[newItemPosition] &&
            (previous[oldItemPosition].id == previousSelection) ==
            (next[newItemPosition].id == selectedId)
}
