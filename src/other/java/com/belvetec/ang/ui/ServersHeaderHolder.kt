/*
 * Wraps the given LinearLayout column as a RecyclerView item view.
 */
package com.belvetec.ang.ui

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class ServersHeaderHolder(column: LinearLayout) : RecyclerView.ViewHolder(column)
