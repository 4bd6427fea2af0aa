// Reads and drives a screen built in code the way a user would: by the texts shown and by tapping.
// Used by tests and the start example only.
package cosmos.host

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object Screen {
    /** Every visible text on the activity's screen, in drawing order. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The visible view showing [text]. */
    fun find(activity: Activity, text: String): TextView = find(activity.window.decorView, text)
        ?: throw AssertionError("No \"$text\" on screen: ${texts(activity)}")

    private fun find(view: View, text: String): TextView? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    fun tap(activity: Activity, text: String) {
        find(activity, text).performClick()
    }
}
