package com.belvetec.ang.ui

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

/** D-pad focus for TV and keyboards: a visible focus ring, and focus kept across re-renders. */
object CosmosFocus {
    /** Where focus stood: the child index at each level below the captured root. */
    data class Target(val path: List<Int>)

    fun isTelevision(context: Context): Boolean =
        (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION

    /** Draws an accent ring over [view] while it has focus; [radius] in dp matches its corners. */
    fun decorateControl(view: View, radius: Int = 16) {
        val density = view.resources.displayMetrics.density
        val ring = GradientDrawable().apply {
            cornerRadius = radius * density
            setStroke((2 * density).toInt().coerceAtLeast(1), CosmosTheme.palette(view.context).accent)
        }
        view.foreground = StateListDrawable().apply { addState(intArrayOf(android.R.attr.state_focused), ring) }
    }

    /** Makes every clickable view below [view] reachable by D-pad and rings it when focused. */
    fun decorate(view: ViewGroup) {
        for (index in 0 until view.childCount) {
            val child = view.getChildAt(index)
            if (child.isClickable && child !is EditText) {
                child.isFocusable = true
                if (child.foreground == null) decorateControl(child)
            }
            if (child is ViewGroup) decorate(child)
        }
    }

    fun capture(view: View): Target? {
        var focused = view.findFocus() ?: return null
        val path = mutableListOf<Int>()
        while (focused !== view) {
            val parent = focused.parent as? ViewGroup ?: return null
            path.add(0, parent.indexOfChild(focused))
            focused = parent
        }
        return Target(path)
    }

    /** Focuses the view at the captured place in the new tree, if one stands there. */
    fun restore(view: View, target: Target?) {
        var current = view
        for (index in target?.path ?: return) {
            current = (current as? ViewGroup)?.getChildAt(index) ?: return
        }
        current.requestFocus()
    }
}
