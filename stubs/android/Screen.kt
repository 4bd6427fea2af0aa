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

    /** The visible view showing [text], or described by it for a reader. */
    fun find(activity: Activity, text: String): View = find(activity.window.decorView, text)
        ?: throw AssertionError("No \"$text\" on screen: ${texts(activity)}")

    fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view.contentDescription?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps [text] as a finger would: the nearest clickable view that holds it. */
    fun tap(activity: Activity, text: String) = tap(find(activity, text))

    fun tap(view: View) {
        var target: View? = view
        while (target != null && !target.isClickable) target = target.parent as? View
        checkNotNull(target) { "Nothing to tap at $view" }.performClick()
    }
}
