/*
 * Builds the app's main screen as one vertical layout: a page area, a selected-server panel and a
 * three-tab bottom bar that switches between the connection, server-list and settings pages.
 * `showTab` throws away the current page, creates the new page's views and stores them in nullable
 * fields. `render` takes each `CosmosScreenState`, keeps it in `state` and writes it into
 * whichever of those views exist. `updateRows` filters the servers and passes them to the shared
 * `ServerAdapter`, which sits after one header item in a `ConcatAdapter`. Taps are not handled
 * here: each tap is passed as a string key to `action`, or to `selectServer` for a server id.
 */
package com.belvetec.ang.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.doOnNextLayout
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belvetec.ang.util.CosmosErrorReports
import com.belvetec.ang.util.CosmosReconnectStatus
import com.belvetec.ang.util.CosmosSubscriptionReminders
import com.belvetec.ang.util.CosmosTelemetry
import com.belvetec.ang.util.CosmosUpdateNotifications

import kotlin.math.min

/**
 * `action` receives the key of the tapped control, such as "connect", "favorite:<id>" or
 * "server_details:<id>". `selectServer` receives the id of a server row the user tapped. Both are
 * only called from click listeners.
 */
internal class CosmosHomeView(
    context: Context,
    private val action: (String) -> Unit,
    private val selectServer: (String) -> Unit
) : LinearLayout(context) {
    /**
     * Every colour used on the screen is read once here from the theme palette. Switching tabs
     * rebuilds the views but keeps these values.
     */
    private val palette = CosmosTheme.palette(context)
    private val bg = palette.background
    private val panel = palette.panel
    private val ink = palette.ink
    private val muted = palette.muted
    private val lavender = palette.accent
    private val border = palette.border
    private val cyan = palette.success

    /**
     * Always 0, 1 or 2, because `showTab` clamps its argument before storing it. `render` reads it
     * so that some controls on the connection page are handled differently from settings rows that
     * share the same key.
     */
    var currentTab = 0
        private set

    /**
     * Starts as a default state and is replaced at the start of each `render`. The adapter, the
     * holders and `delayText` read this field directly, so a row is only correct if it is bound
     * after `state` has been updated.
     */
    private var state = CosmosScreenState()
    /**
     * Search text, country, list filter and sort order for the servers page. They are fields of
     * the view, not of a page, so they survive tab switches and apply again when the servers page
     * is rebuilt.
     */
    private var query = ""
    private var country = ""
    private var favoritesOnly = false
    private var recentOnly = false
    private var serverSort = CosmosServerCatalog.Sort.FAVORITES
    /**
     * Holds the current page. In the layout it takes all height left over by the selected-server
     * panel and the bottom bar.
     */
    private val body = FrameLayout(context)
    /**
     * Created once and kept across tab switches. `updateSelectedPanel` shows it only on the
     * servers tab, and `onMeasure` switches it between a row and a column.
     */
    private val selectedPanel = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), dp(10), dp(10), dp(10))
        background = shape(panel, 20, border)
        tag = "selected-server-panel"
    }
    /**
     * These three are filled in the `init` block and are never reset, unlike the per-page
     * references below.
     */
    private var selectedPanelTitle: TextView? = null
    private var selectedPanelMeta: TextView? = null
    private var selectedPanelButton: TextView? = null
    private val selectedNames = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    /**
     * Each of these references points into the current page, or is null when that page has no such
     * view. `showTab` nulls all of them before it builds a page, so the safe calls in `render`
     * skip views that belong to other pages.
     */
    private var power: CosmosPowerView? = null
    private var status: TextView? = null
    private var selectedLabel: TextView? = null
    private var metadata: TextView? = null
    private var providerTitle: TextView? = null
    private var giveawayPromo: CosmosGiveawayPromoView? = null
    private var countLabel: TextView? = null
    private var versionLabel: TextView? = null
    private var updateBanner: TextView? = null
    private var updateLabel: TextView? = null
    private var feedback: TextView? = null
    private var homeImport: View? = null
    private var recycler: RecyclerView? = null
    private var empty: TextView? = null
    private var autoLabel: TextView? = null
    private var sortingLabel: TextView? = null
    private var recoveryLabel: TextView? = null
    private var trialButton: TextView? = null
    private var trialDescription: TextView? = null
    /**
     * Maps an action key to every view bound to it. A key can have several views, for example
     * "add" as a tool, a button and a settings row. `render` enables, dims, relabels or hides them
     * by key. It is cleared on every tab switch.
     */
    private val controls = mutableMapOf<String, MutableList<View>>()
    private var expiryLabel: TextView? = null
    private var devicesLabel: TextView? = null
    private var connectionResultLabel: TextView? = null
    private var checkButton: TextView? = null
    private var accessCard: LinearLayout? = null
    private var accessTitle: TextView? = null
    private var accessMessage: TextView? = null
    /**
     * Buttons on the subscription-status card, keyed "access_options" and "access_refresh".
     * `render` changes the label of the first one.
     */
    private val accessActions = mutableMapOf<String, View>()
    private var allFilter: TextView? = null
    private var favoritesFilter: TextView? = null
    private var recentFilter: TextView? = null
    private var countryFilter: TextView? = null
    private var sortFilter: TextView? = null
    private var updateNotificationsLabel: TextView? = null
    private val nav = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(dp(5), dp(5), dp(5), dp(5))
        background = shape(panel, 30, border)
    }
    /**
     * Holds the three bottom-bar buttons in tab order, so the index in this list matches the value
     * of `currentTab`.
     */
    private val navButtons = mutableListOf<TextView>()
    /**
     * A single adapter shared by the connection and servers pages. `showTab` removes it from the
     * old page's `ConcatAdapter` before the new page adds it again.
     */
    private val adapter = ServerAdapter()

    /**
     * Shows the server rows. It also keeps the selection and connection state that was in effect
     * at the last `submit`, so the next `submit` can tell which rows must be bound again.
     */
    inner class ServerAdapter : RecyclerView.Adapter<ServerHolder>() {
        // Only `submit` replaces this list. `focusAdjacentServer` reads it to check a target
        // position and to find a row again by id.
        var rows = emptyList<CosmosServerRow>()
            private set
        // Copies of the values from the last `submit`. `submit` compares them with `state` to
        // decide whether every row must be rebound.
        private var selected = ""
        private var active = ""
        private var testing = emptySet<String>()
        private var checkingAll = false
        private var connected = false
        private var nextId = 0L
        // Gives each server id a fixed `Long` the first time the id appears. The same server
        // therefore keeps its item id across submits and reorders. Entries are never removed, so
        // an id is never given to another server.
        private val stableIds = mutableMapOf<String, Long>()

        init {
            // Stable ids let RecyclerView match holders to items by id. This is also needed for
            // the `ConcatAdapter` below, which is set to isolated stable ids.
            setHasStableIds(true)
        }

        override fun getItemCount() = rows.size
        // Example: the first time rows arrive as [a, b], they get ids 0 and 1. If a later list is
        // [c, a], then c gets 2 and a keeps 0.
        override fun getItemId(position: Int): Long =
            stableIds.getOrPut(rows[position].id) { nextId++ }

        // Computes the difference against the previous list and dispatches it, so only changed
        // rows are bound again. The caller must assign `state` first, because the cached fields
        // are compared with it and then copied from it.
        fun submit(next: List<CosmosServerRow>, selectedId: String) {
            val old = rows
            val oldSelected = selected
            // True when the connection, the active server or the ping testing has changed. Those
            // values are not part of a row, but `bind` and `delayText` show them, so every row has
            // to be redrawn.
            val stateChanged = connected != state.running ||
                active != state.activeServerId ||
                testing != state.testingIds ||
                checkingAll != state.testing
            // Runs on the calling thread over both whole lists. Rows are matched by server id, so
            // the position of each row can change without it being rebuilt.
            val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = old.size
                override fun getNewListSize(): Int = next.size
                override fun areItemsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean = old[oldItemPosition].id == next[newItemPosition].id

                override fun areContentsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    val a = old[oldItemPosition]
                    val b = next[newItemPosition]
                    // The contents count as changed if the global state changed, if the row was or
                    // became the selected one, or if the row data differs. Example: when the
                    // selection moves from a to b, only a and b are rebound.
                    return !stateChanged &&
                        (a.id == oldSelected) == (b.id == selectedId) &&
                        a == b
                }
            })
            // The new values are stored before dispatch because the dispatch can call
            // `onBindViewHolder` straight away, and that must read the new list and selection.
            rows = next
            selected = selectedId
            active = state.activeServerId
            testing = state.testingIds
            checkingAll = state.testing
            connected = state.running
            diff.dispatchUpdatesTo(this)
        }

        // Every holder starts as an empty `FrameLayout` with 3dp above and below. `ServerHolder`
        // builds the row inside it.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerHolder =
            ServerHolder(FrameLayout(context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                setPadding(0, dp(3), 0, dp(3))
            })

        override fun onBindViewHolder(holder: ServerHolder, position: Int) =
            holder.bind(rows[position], rows[position].id == selected)
    }

    /**
     * One server row: the main row on the left, with a column on the right holding the favourite
     * and details buttons. On a D-pad, up and down move to the main row of the next server, and
     * left and right move between the three focusable parts.
     */
    inner class ServerHolder(
        val frame: FrameLayout
    ) : RecyclerView.ViewHolder(frame) {
        /**
         * The main row is one focus target. Blocking its descendants keeps the flag and texts from
         * taking focus. The favourite and details buttons are outside this row, so they can still
         * take focus.
         */
        val row = horizontal().apply {
            id = View.generateViewId()
            setPadding(dp(10), dp(13), dp(10), dp(13))
            minimumHeight = dp(96)
            isClickable = true
            isFocusable = true
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            CosmosFocus.decorateControl(this)
            // Only key-down events with no modifier keys are handled. Everything else returns
            // false so the system handles it. The return value of the `when` says whether the key
            // was used.
            setOnKeyListener { _, keyCode, event ->
                if (
                    event.action != KeyEvent.ACTION_DOWN ||
                    !event.hasNoModifiers()
                ) {
                    return@setOnKeyListener false
                }
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> focusAdjacentServer(1)
                    KeyEvent.KEYCODE_DPAD_UP -> focusAdjacentServer(-1)
                    KeyEvent.KEYCODE_DPAD_RIGHT -> favorite.requestFocus()
                    else -> false
                }
            }
        }
        /**
         * The flag and icon texts are sized in dp instead of sp, so the system font scale does not
         * enlarge them beyond their fixed boxes.
         */
        private val flag = text("", 25, ink).apply {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f)
        }
        private val title = text("", 16, ink, true)
        private val detail = text("", 10, lavender).apply { setPadding(0, dp(5), 0, 0) }
        private val delay = text("", 10, muted).apply {
            gravity = Gravity.END
        }
        private val badge = text("", 10, cyan).apply { setPadding(0, dp(4), 0, 0) }
        /**
         * Opens the details for this row's server. Up and down jump to the main row of the next
         * server, not to that server's details button.
         */
        private val more = text("⋯", 23, lavender).apply {
            id = View.generateViewId()
            gravity = Gravity.CENTER
            minHeight = dp(48)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23f)
            isClickable = true
            isFocusable = true
            CosmosFocus.decorateControl(this)
            setOnKeyListener { _, keyCode, event ->
                if (
                    event.action != KeyEvent.ACTION_DOWN ||
                    !event.hasNoModifiers()
                ) {
                    return@setOnKeyListener false
                }
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> focusAdjacentServer(-1)
                    KeyEvent.KEYCODE_DPAD_DOWN -> focusAdjacentServer(1)
                    KeyEvent.KEYCODE_DPAD_LEFT -> favorite.requestFocus()
                    else -> false
                }
            }
        }
        /**
         * Switches the favourite mark of this row's server. The star and its description are set
         * in `bind`. Left goes back to the main row and right goes to the details button.
         */
        private val favorite: TextView = text("☆", 25, lavender).apply {
            id = View.generateViewId()
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f)
            isClickable = true
            isFocusable = true
            minimumHeight = dp(48)
            background = shape(palette.selected, 14)
            CosmosFocus.decorateControl(this)
            setOnKeyListener { _, keyCode, event ->
                if (
                    event.action != KeyEvent.ACTION_DOWN ||
                    !event.hasNoModifiers()
                ) {
                    return@setOnKeyListener false
                }
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> focusAdjacentServer(-1)
                    KeyEvent.KEYCODE_DPAD_DOWN -> focusAdjacentServer(1)
                    KeyEvent.KEYCODE_DPAD_LEFT -> row.requestFocus()
                    KeyEvent.KEYCODE_DPAD_RIGHT -> more.requestFocus()
                    else -> false
                }
            }
        }

        init {
            // Gives the flag a fixed 43×45 dp box so the texts start at the same place in every
            // row.
            row.addView(flag, LinearLayout.LayoutParams(dp(43), dp(45)))
            val center = vertical().apply {
                addView(title)
                addView(detail)
                addView(badge)
            }
            // Puts the texts and the 65dp delay column side by side. When the row is narrower than
            // 220dp, the responsive row stacks the delay under the texts.
            val end = responsiveRow(220).apply {
                addView(
                    center,
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                        rightMargin = dp(6)
                    }
                )
                addView(delay, LinearLayout.LayoutParams(dp(65), -2))
            }
            row.addView(end, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(7) })
            // Main row on the left with weight 1, and a 48dp column with the two buttons on the
            // right. This whole group is the only child of the holder's frame.
            horizontal().apply {
                addView(row, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(vertical().apply {
                    addView(favorite, LinearLayout.LayoutParams(dp(48), dp(48)))
                    addView(more, LinearLayout.LayoutParams(dp(48), dp(48)))
                }, LinearLayout.LayoutParams(dp(48), -2).apply {
                    leftMargin = dp(4)
                })
                frame.addView(this, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
        }

        /**
         * Moves focus to the main row of the server `direction` places away, and returns true when
         * the key has been handled. Example: going down from position 4 aims at row 5, which is
         * item 6 of the concatenated adapter. If that row is not laid out yet, the list scrolls to
         * it and focus moves after the next layout.
         */
        private fun focusAdjacentServer(direction: Int): Boolean {
            val currentPosition = bindingAdapterPosition
            // A holder that is not bound or is being removed has no position, so the key is left
            // to the system.
            if (currentPosition == RecyclerView.NO_POSITION) return false
            val targetPosition = currentPosition + direction
            // At the first or last row the key is not used, so normal focus search can leave the
            // list.
            if (targetPosition !in adapter.rows.indices) return false
            // The settings page has no list. There `recycler` is null and the key is not used.
            val parent = recycler ?: return false
            // The server list follows the single header item in the concatenated adapter.
            val listPosition = targetPosition + 1
            val moved = parent.focusTarget(listPosition)
            if (!moved) {
                val targetId = adapter.rows[targetPosition].id
                // Runs once on the next layout after the scroll. By then the rows may have been
                // replaced, so the target is found again by its id.
                parent.doOnNextLayout {
                    val rows = adapter.rows
                    // First checks whether the server is still at the same position. Only if not
                    // does it search the list. If the server has gone, focus stays where it is.
                    val loadedPosition = if (rows.getOrNull(targetPosition)?.id == targetId) {
                        targetPosition
                    } else {
                        rows.indexOfFirst { it.id == targetId }
                    }
                    if (loadedPosition >= 0) {
                        parent.focusTarget(loadedPosition + 1)
                    }
                }
                // Scrolls after the listener is registered, so the layout caused by the scroll
                // runs the listener.
                parent.scrollToPosition(listPosition)
            }
            // Also returns true when focus moves later. The key is used here so that normal focus
            // search does not also move focus.
            return true
        }

        /**
         * Finds the holder at an absolute position in the concatenated adapter. This returns false
         * when no holder is laid out there, or when the holder there is not a server row (the
         * header is not).
         */
        private fun RecyclerView.focusTarget(position: Int): Boolean {
            val holder = findViewHolderForAdapterPosition(position) as? ServerHolder
            return holder?.row?.requestFocus() == true
        }

        /**
         * Redraws the holder for one server. All click listeners are set again here because a
         * recycled holder may have shown a different server before. `selected` comes from the
         * adapter, and connection and testing come from the outer `state`.
         */
        fun bind(item: CosmosServerRow, selected: Boolean) {
            // A selected row gets the selected fill and a border in the accent colour. Other rows
            // get the panel fill and no border.
            row.background = shape(
                if (selected) palette.selected else panel,
                18,
                if (selected) palette.accent else null
            )
            row.isSelected = selected
            // A row counts as connected only while a connection is running and this is its active
            // server. This takes priority over "selected" in the badge text and colour.
            val active = state.running && state.activeServerId == item.id
            badge.text = when {
                active -> "● Подключён"
                selected -> "Выбран"
                else -> ""
            }
            // With neither status the badge is removed from the layout, so no empty line is left
            // under the detail text.
            badge.visibility = if (active || selected) View.VISIBLE else View.GONE
            badge.setTextColor(if (active) cyan else lavender)
            // Both the tag and the action string include the server id, so each row's details
            // button is distinct and tells the caller which server it is for.
            more.tag = "server-details:${item.id}"
            more.contentDescription = "Сведения о сервере: ${item.title}"
            more.setOnClickListener {
                action("server_details:${item.id}")
            }
            // Builds the spoken description from the title, detail, delay text and whichever of
            // the connected, selected and favourite flags apply.
            row.contentDescription = "${item.title}, ${item.detail}, " +
                "${delayText(item)}" +
                (if (active) ", подключён" else "") +
                (if (selected) ", выбран" else "") +
                (if (item.favorite) ", в избранном" else "")
            row.setOnClickListener { selectServer(item.id) }
            favorite.tag = "favorite:${item.id}"
            favorite.text = if (item.favorite) "★" else "☆"
            favorite.isSelected = item.favorite
            favorite.contentDescription = if (item.favorite) {
                "Убрать из избранного: ${item.title}"
            } else {
                "Добавить в избранное: ${item.title}"
            }
            favorite.setOnClickListener { action("favorite:${item.id}") }
            flag.text = item.flag
            title.text = item.title
            detail.text = item.detail
            delay.text = delayText(item)
            // Colour by delay: below 0 uses the error colour, exactly 0 is muted, 1 to 299 is
            // success, 300 to 699 is warning, and 700 or more is error. Example: 450 is shown in
            // the warning colour.
            delay.setTextColor(
                when {
                    item.delay < 0 -> palette.error
                    item.delay == 0L -> muted
                    item.delay < 300 -> cyan
                    item.delay < 700 -> palette.warning
                    else -> palette.error
                }
            )
        }
    }

    /**
     * Builds the parts that stay across tabs (page area, selected-server panel and bottom bar) and
     * then opens tab 0. At that point `state` is still the default value.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(bg)
        // Height 0 with weight 1, so the page area fills whatever the panel and the bar below it
        // leave.
        addView(body, LayoutParams(MATCH_PARENT, 0, 1f))
        // Fills the panel with the server name, a line of details and a connect button. These are
        // kept in fields so `updateSelectedPanel` and `onMeasure` can change them later.
        selectedPanel.apply {
            val title = text("", 14, ink, true).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                tag = "selected-server-title"
            }
            selectedPanelTitle = title
            selectedPanelMeta = text("", 11, muted).apply { maxLines = 2 }
            selectedNames.addView(title)
            selectedNames.addView(selectedPanelMeta, gap(4))
            addView(
                selectedNames,
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    rightMargin = dp(8)
                }
            )
            val connectButton = text("Подключиться", 13, palette.onAccent, true).apply {
                tag = "selected-server-connect"
                minHeight = dp(48)
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(8), dp(12), dp(8))
                background = shape(lavender, 13)
                isClickable = true
                isFocusable = true
                CosmosFocus.decorateControl(this)
                setOnClickListener { action("server_connect") }
            }
            selectedPanelButton = connectButton
            addView(
                connectButton,
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            )
        }
        addView(
            selectedPanel,
            LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(dp(18), dp(6), dp(18), 0)
            }
        )
        nav.apply {
            // The bottom-bar index is the tab index. Each label is an icon, a line break and a
            // name. The span below makes the part before the line break 22dp, so every label needs
            // a line break.
            listOf("◉\nПодключение", "▤\nСерверы", "⚙\nНастройки").forEachIndexed { i, item ->
                val b = TextView(context).apply {
                    setTextColor(muted)
                    setTypeface(typeface, Typeface.BOLD)
                    text = SpannableString(item).apply {
                        setSpan(
                            AbsoluteSizeSpan(22, true),
                            0,
                            item.indexOf('\n'),
                            0
                        )
                    }
                    gravity = Gravity.CENTER
                    minHeight = dp(58)
                    maxLines = 2
                    // Screen readers only hear the name after the line break, not the icon.
                    contentDescription = item.substringAfter('\n')
                    isClickable = true
                    isFocusable = true
                    setOnClickListener { showTab(i) }
                    CosmosFocus.decorateControl(this)
                }
                navButtons += b
                addView(b, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }
        }
        addView(nav, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(18), dp(8), dp(18), dp(12)) })
        // Builds the connection page, draws it from the default state and fills the list.
        showTab(0)
    }

    /**
     * Limits the page to at most 840dp and centres it by adding the spare width as side margins.
     * Then it chooses the layout of the selected-server panel, and only after that calls the
     * normal measuring, so these settings are used in this same pass.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val contentWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight)
            .coerceAtLeast(0)
        val pageWidth = min(contentWidth, dp(840))
        // Example at density 1: with a content width of 1200px the page is 840px wide, each inset
        // is 180px, and the bar and panel get 198px margins. With a width of 600px the inset is 0.
        val inset = (contentWidth - pageWidth).coerceAtLeast(0) / 2
        (body.layoutParams as LayoutParams).apply {
            leftMargin = inset
            rightMargin = inset
        }
        listOf(nav, selectedPanel).forEach { view ->
            (view.layoutParams as LayoutParams).apply {
                leftMargin = inset + dp(18)
                rightMargin = inset + dp(18)
            }
        }
        // The 36dp taken off is the two 18dp margins of the panel and the bar.
        val usableWidth = pageWidth - dp(36)
        val widthDp = usableWidth / resources.displayMetrics.density
        // The panel is stacked when the width, divided by the font scale, is below 260dp and the
        // height is at least 480dp. Example: 300dp with a font scale of 1.3 gives about 231, so
        // the panel is stacked if the screen is tall enough.
        val compactPanel = widthDp / resources.configuration.fontScale < 260f &&
            MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom >= dp(480)
        val desiredOrientation = if (compactPanel) VERTICAL else HORIZONTAL
        // The layout params are only replaced when the orientation actually changes, so later
        // measure passes do not keep creating new params.
        if (selectedPanel.orientation != desiredOrientation) {
            selectedPanel.orientation = desiredOrientation
            selectedNames.layoutParams = LinearLayout.LayoutParams(
                if (compactPanel) LinearLayout.LayoutParams.MATCH_PARENT
                else 0,
                WRAP_CONTENT,
                if (compactPanel) 0f else 1f
            ).apply {
                rightMargin = if (compactPanel) 0 else dp(8)
            }
            selectedPanelButton?.layoutParams = LinearLayout.LayoutParams(
                if (compactPanel) LinearLayout.LayoutParams.MATCH_PARENT
                else LinearLayout.LayoutParams.WRAP_CONTENT,
                WRAP_CONTENT
            ).apply {
                topMargin = if (compactPanel) dp(6) else 0
            }
        }
        // In a row, the button can be at most 52% of the usable width, but never less than 80dp.
        // Example: 600px usable gives 312px. When stacked it has no limit.
        selectedPanelButton?.let { button ->
            val limit = when {
                desiredOrientation == VERTICAL -> Int.MAX_VALUE
                else -> (usableWidth * 0.52f).toInt().coerceAtLeast(dp(80))
            }
            if (button.maxWidth != limit) {
                button.maxWidth = limit
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Copies one screen state into the views of the current page. Missing views are skipped by the
     * safe calls. The server list is only rebuilt when something the rows depend on has changed,
     * or when the list is empty.
     */
    fun render(next: CosmosScreenState) {
        // Must be worked out before `state` is replaced, because it compares the old value with
        // the new one. The fields listed are the inputs to `updateRows` and to the row binding.
        val serverStateChanged =
            state.access != next.access ||
                state.servers != next.servers ||
                state.selected != next.selected ||
                state.running != next.running ||
                state.activeServerId != next.activeServerId ||
                state.testing != next.testing ||
                state.testingIds != next.testingIds ||
                state.recentIds != next.recentIds
        // Assigned before anything else so that the `updateRows`, `updateSelectedPanel` and
        // `delayText` calls below read the new state.
        state = next
        giveawayPromo?.bind(
            next.giveaway,
            next.giveawayLoading,
            next.giveawayError
        )
        power?.setState(next.running, next.changing)
        // While access is blocked and no connection runs, the power button and the status line are
        // hidden. A connection that is already running stays visible and can still be stopped.
        power?.visibility =
            if (next.access.blocked && !next.running) View.GONE else View.VISIBLE
        power?.isEnabled = !next.changing && !next.loading
        power?.contentDescription =
            if (next.running) "Отключиться" else "Подключиться"
        // The first matching case wins: blocked access, then a connection change in progress, then
        // the recovery states of a running connection, then plain running, then auto-select,
        // testing, loading and the account with no subscription.
        status?.text = when {
            next.access.blocked -> next.access.title
            next.changing -> "Подключение меняется…"
            next.running && next.recoveryStatus == CosmosReconnectStatus.OFFLINE ->
                "Нет сети — ждём подключения"
            next.running && next.recoveryStatus == CosmosReconnectStatus.RECOVERING ->
                "Восстанавливаем соединение…"
            next.running && next.recoveryStatus == CosmosReconnectStatus.FAILED ->
                "Подключено · не удалось выполнить автопроверку"
            next.running && next.recoveryStatus == CosmosReconnectStatus.RESTORED ->
                "Подключено · связь проверена"
            next.running -> "Подключено"
            next.autoSelecting -> "Подбираем сервер…"
            next.testing -> "Проверяем пинг — можно выбрать сервер и подключиться"
            next.loading -> "Обновляем подписку…"
            next.accountWithoutSubscription -> "Добро пожаловать в Cosmos"
            else -> "Нажмите для подключения"
        }
        status?.setTextColor(if (next.running) cyan else lavender)
        status?.visibility =
            if (next.access.blocked && !next.running) View.GONE else View.VISIBLE
        // While connected with a known active server, the label names that server. Otherwise it
        // names the selected one. If no server matches, the text depends on whether the account
        // has no subscription and whether the trial is available.
        selectedLabel?.text = next.servers.firstOrNull {
            it.id == (
                if (next.running && next.activeServerId.isNotBlank())
                    next.activeServerId
                else
                    next.selected
            )
        }?.let { "${it.flag}  ${it.title}" }
            ?: if (next.accountWithoutSubscription) {
                if (next.trial.eligible) {
                    "Активируйте пробные 3 дня или выберите тариф"
                } else {
                    "Выберите тариф, чтобы подключиться"
                }
            } else {
                "Добавьте свою подписку"
            }
        selectedLabel?.visibility =
            if (next.access.blocked) View.GONE else View.VISIBLE
        // The access card is shown only when the access state has a title.
        accessCard?.visibility =
            if (next.access.title.isBlank()) View.GONE else View.VISIBLE
        accessTitle?.text = next.access.title
        // Uses the short message if there is one, and otherwise the full message.
        accessMessage?.text = next.access.shortMessage.ifBlank {
            next.access.message
        }
        (accessActions["access_options"] as? TextView)?.text = when {
            // The label of the main access button depends on the problem: a device problem with
            // blocked access, a device problem alone, an expired subscription, or none of these.
            next.access.deviceIssue && next.access.blocked ->
                "Восстановить доступ  →"

            next.access.deviceIssue ->
                "Настроить устройства  →"

            next.access.expired -> "Продлить подписку  →"
            else -> "Открыть личный кабинет  ↗"
        }
        providerTitle?.text =
            next.subscription.ifBlank { "Моя подписка" }
        expiryLabel?.text = next.expiry
        expiryLabel?.visibility = if (next.expiry.isBlank()) View.GONE else View.VISIBLE
        checkButton?.text = if (next.checkingConnection) {
            "Проверяем пинг…"
        } else {
            "Проверить пинг сервера"
        }
        checkButton?.visibility = if (next.running) View.VISIBLE else View.GONE
        connectionResultLabel?.text = next.connectionResult
        connectionResultLabel?.visibility =
            if (next.running && next.connectionResult.isNotBlank()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        metadata?.text = when {
            next.access.blocked -> "Серверы появятся после восстановления доступа"
            next.accountWithoutSubscription -> "Вы вошли в аккаунт. Подписка пока не оформлена."
            next.subscription.isBlank() -> "Добавьте личную ссылку из кабинета Cosmos"
            else ->
                "${next.servers.size} серверов" +
                    if (next.updated.isNotBlank()) {
                        "  ·  ${next.updated}"
                    } else {
                        ""
                    }
        }
        // The subscription count is 1 if a subscription name is set and 0 if not. There is no
        // other value.
        countLabel?.text = if (next.access.blocked) {
            "Сначала восстановите доступ к подписке"
        } else {
            "${next.servers.size} серверов · " +
                "${if (next.subscription.isBlank()) 0 else 1} подписка"
        }
        versionLabel?.text = "v${next.version}"
        updateBanner?.text =
            "Доступна версия ${next.updateVersion} · Что нового  →"
        updateBanner?.contentDescription = updateBanner?.text
        updateBanner?.visibility =
            if (next.updateVersion.isBlank()) View.GONE else View.VISIBLE
        updateLabel?.text = if (next.updateVersion.isBlank()) {
            "Проверить новую версию"
        } else {
            "Доступна ${next.updateVersion}"
        }
        // Read from the notification helpers on every render, so the label follows changes made in
        // the system settings.
        updateNotificationsLabel?.text = when {
            !CosmosUpdateNotifications.enabled(context) -> "Выключены"
            CosmosUpdateNotifications.permitted(context) -> "Включены"
            else -> "Разрешить уведомления"
        }
        devicesLabel?.text = when {
            next.devicesLoading -> "Обновляем устройства…"
            else -> next.devicesSummary
        }
        autoLabel?.text = if (next.autoUpdate) "Включено" else "Выключено"
        sortingLabel?.text = if (next.sortByDelay) {
            "По задержке"
        } else {
            "Как в подписке"
        }
        recoveryLabel?.text =
            if (next.recoveryEnabled) "Включено" else "Выключено"
        feedback?.text = next.feedback
        feedback?.visibility = if (next.feedback.isBlank()) View.GONE else View.VISIBLE
        trialButton?.apply {
            text = next.trial.buttonText
            visibility =
                if (next.trial.eligible) View.VISIBLE else View.GONE
        }
        trialDescription?.visibility =
            if (next.accountWithoutSubscription || next.trial.eligible) {
                View.VISIBLE
            } else {
                View.GONE
            }
        trialDescription?.text = next.trial.description
        // Goes over every action key on the current page: first the text and visibility rules for
        // some keys, then the enabled rule, then the ping icon.
        controls.forEach { (action, views) ->
            if (action == "best") {
                // `filterIsInstance<TextView>` picks out the button-style views. Settings rows are
                // `LinearLayout`s and are skipped, so their labels and visibility do not change.
                views.filterIsInstance<TextView>().forEach { button ->
                    button.text = if (next.autoSelecting) {
                        "Отменить автовыбор"
                    } else {
                        "Автовыбор и подключение"
                    }
                    button.contentDescription = button.text
                    button.visibility = if (next.running || next.access.blocked) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }
            // Only on the connection page. On the settings page a row with the same key must stay
            // visible and keep its own label.
            if (action == "renew" && currentTab == 0) {
                views.filterIsInstance<TextView>().forEach { button ->
                    button.text = if (next.accountWithoutSubscription) {
                        "Выбрать тариф  →"
                    } else {
                        "Продлить подписку  →"
                    }
                    button.visibility = if (next.access.blocked) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }
            // Only on the connection page, for the same reason: the settings row for diagnostics
            // stays visible even when access is blocked.
            if (action == "diagnostics" && currentTab == 0) {
                views.forEach { button ->
                    button.visibility = if (next.access.blocked) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }
            // Works out whether each key is usable now. Refreshing and changing the subscription
            // are locked while connected or busy. Pinging and auto-select need servers and are
            // locked while connected. Keys not listed are always enabled.
            val enabled = when (action) {
                "check" -> next.running && !next.changing && !next.checkingConnection
                "logout" -> !next.changing && !next.loading
                "refresh", "provider", "advanced", "add", "auto" ->
                    !next.running &&
                        !next.changing &&
                        !next.loading &&
                        !next.testing
                "trial" ->
                    next.trial.canActivate &&
                        !next.running &&
                        !next.changing &&
                        !next.loading
                "best", "ping" ->
                    !next.access.blocked &&
                        next.servers.isNotEmpty() &&
                        !next.changing &&
                        !next.loading &&
                        !next.running
                "filter_sort" -> !recentOnly
                else -> true
            }
            // A disabled control is also dimmed to 40% opacity.
            views.forEach {
                it.isEnabled = enabled
                it.alpha = if (enabled) 1f else 0.40f
            }
            // The ping tool also works as a stop button: while a test runs it shows a cross and a
            // stop description. Only TextViews have their text changed, so the settings row keeps
            // its label.
            if (action == "ping") {
                views.forEach { button ->
                    button.contentDescription =
                        if (next.testing) {
                            "Остановить проверку серверов"
                        } else {
                            "Проверить задержку серверов"
                        }
                    (button as? TextView)?.text = if (next.testing) "×" else "ϟ"
                }
            }
        }
        // The panel is updated on every render because its button depends on `changing` and
        // `loading`, which are not part of `serverStateChanged`.
        updateSelectedPanel()
        // An empty adapter also triggers `updateRows`, so a list that was detached while empty is
        // filled again.
        if (serverStateChanged || adapter.itemCount == 0) {
            updateRows()
        }
    }

    /**
     * Replaces the current page with the page for `index`, clamped to 0..2. All page references
     * are cleared, the new page creates its own, then `render` and `updateRows` fill it from the
     * state already kept.
     */
    fun showTab(index: Int) {
        // Detach the shared server adapter from the list of the page being replaced.
        (recycler?.adapter as? ConcatAdapter)?.removeAdapter(adapter)
        // Setting the adapter to null also detaches the old list's header item from its adapter.
        recycler?.adapter = null
        currentTab = index.coerceIn(0, 2)
        power = null
        status = null
        selectedLabel = null
        metadata = null
        providerTitle = null
        giveawayPromo = null
        countLabel = null
        versionLabel = null
        updateBanner = null
        updateLabel = null
        feedback = null
        homeImport = null
        recycler = null
        empty = null
        autoLabel = null
        sortingLabel = null
        recoveryLabel = null
        trialButton = null
        trialDescription = null
        // Removes the old page's views from the key map. Without this, `render` would keep
        // changing views that are no longer shown.
        controls.clear()
        expiryLabel = null
        devicesLabel = null
        connectionResultLabel = null
        checkButton = null
        accessCard = null
        accessTitle = null
        accessMessage = null
        accessActions.clear()
        allFilter = null
        favoritesFilter = null
        recentFilter = null
        countryFilter = null
        sortFilter = null
        // Removes the old page. Its views are only still referenced from the listeners of the
        // removed page.
        body.removeAllViews()
        // Marks the active tab with the accent text colour, the selected fill and the selected
        // state. The other tabs get the muted look.
        navButtons.forEachIndexed { i, b ->
            b.setTextColor(if (i == currentTab) lavender else muted)
            b.setBackground(shape(if (i == currentTab) palette.selected else panel, 25))
            b.isSelected = i == currentTab
        }
        when (currentTab) {
            0 -> connectionPage()
            1 -> serversPage()
            else -> settingsPage()
        }
        // `render` first fills the new views from the kept state. `updateRows` then refreshes the
        // list, the filter chips and the empty and import views for the new page. This runs even
        // when `render` has not rebuilt the rows.
        render(state)
        updateRows()
    }

    /**
     * Builds the connection page as one scrolling list. Everything above the servers is a single
     * column, shown as the header item, and the server rows come after it, so they scroll
     * together.
     */
    private fun connectionPage() {
        vertical().apply {
            // The column becomes a child of the RecyclerView, so it needs RecyclerView layout
            // params.
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setPadding(0, dp(18), 0, dp(8))
            addView(responsiveRow(290).apply {
                addView(text("COSMOS", 24, lavender, true), LayoutParams(0, WRAP_CONTENT, 1f))
                addView(horizontal().apply { versionLabel = text("", 12, muted).also { addView(it) } })
            })
            addView(responsiveRow(285).apply {
                addView(wide("Личный кабинет ↗", "cabinet").apply {
                    tag = "home-cabinet"
                    background = shape(bg, 14, border)
                }, LayoutParams(0, WRAP_CONTENT, 1f).apply { rightMargin = dp(4) })
                addView(wide("✈ Telegram", "news").apply {
                    tag = "home-news"
                    contentDescription = "Новости Cosmos в Telegram"
                    background = shape(bg, 14, border)
                }, LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(4) })
            }, gap(10))
            // The promo view is given data in `render` through `bind`. Its own tap is passed on as
            // the "giveaways" action.
            giveawayPromo = CosmosGiveawayPromoView(context) {
                action("giveaways")
            }
            addView(giveawayPromo, gap(12))
            updateBanner =
                wide("", "updates").apply {
                    tag = "app-update-banner"
                    accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                }
            addView(updateBanner, gap(12))
            addView(subscriptionAccessCard(), gap(12))
            power = CosmosPowerView(context).apply { setOnClickListener { action("connect") } }
            addView(
                power,
                LayoutParams(dp(238), dp(238)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = dp(24)
                    bottomMargin = dp(14)
                }
            )
            status = text("", 18, lavender, true).apply {
                gravity = Gravity.CENTER
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                addView(this, gap(0))
            }
            selectedLabel = text("", 14, muted).apply {
                gravity = Gravity.CENTER
                addView(this, gap(9))
            }
            addView(wide("Автовыбор и подключение", "best").apply { tag = "auto-pick" }, gap(14))
            checkButton = wide("Проверить пинг сервера", "check").also { addView(it, gap(14)) }
            connectionResultLabel = text("", 13, cyan).apply {
                gravity = Gravity.CENTER
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                addView(this, gap(8))
            }
            addView(
                wide("Диагностика подключения", "diagnostics").apply {
                    tag = "diagnostics"
                },
                gap(10)
            )
            addView(text("ТЕКУЩАЯ ПОДПИСКА", 11, muted, true).apply {
                letterSpacing = .13f
            }, gap(26))
            val provider = providerCard()
            addView(provider, gap(10))
            addView(devicesCard(), gap(12))
            // The import button is placed inside the provider card. `updateRows` shows it only
            // when there are no servers and access is not blocked.
            homeImport = wide("+  Добавить подписку", "add").also {
                provider.addView(it, gap(12))
            }
            addFeedback(this)
            // The header adapter below always returns this same view as its only item, so the
            // header is never rebuilt.
            val header: View = this
            // One item with the fixed id 0 and nothing to bind. Because the ids are isolated, this
            // id does not clash with the id 0 of a server row.
            val headerAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                init {
                    setHasStableIds(true)
                }

                override fun getItemCount() = 1
                override fun getItemId(position: Int) = 0L
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                    object : RecyclerView.ViewHolder(header) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            }
            // `ISOLATED_STABLE_IDS` keeps the ids of each adapter apart. Absolute position 0 is
            // the header and position n+1 is server row n.
            recycler = RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = ConcatAdapter(
                    ConcatAdapter.Config.Builder()
                        .setStableIdMode(
                            ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS
                        )
                        .build(),
                    headerAdapter,
                    this@CosmosHomeView.adapter
                )
                clipToPadding = false
                setPadding(dp(20), 0, dp(20), dp(16))
                // Without an item animator, the updates sent by the diff are applied straight away
                // with no animation.
                itemAnimator = null
            }
            // The list fills the page area and does its own scrolling, so this page uses no
            // ScrollView.
            body.addView(recycler, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
    }

    /**
     * Builds the servers page in the same header-plus-list way as the connection page. The header
     * holds the tools, search, filters and empty message, and above all works with the filter
     * fields that `updateRows` reads.
     */
    private fun serversPage() {
        vertical().apply {
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setPadding(0, dp(18), 0, dp(8))
            addView(responsiveRow(310).apply {
                addView(text("Серверы", 29, ink, true), LayoutParams(0, WRAP_CONTENT, 1f))
                addView(horizontal().apply {
                    addView(tool("↻", "Обновить серверы", "refresh"))
                    addView(tool("ϟ", "Проверить задержку серверов", "ping"))
                    addView(tool("+", "Добавить подписку", "add"))
                })
            })
            countLabel = text("", 13, muted).also { addView(it, gap(6)) }
            addView(subscriptionAccessCard(), gap(12))
            addView(wide("Автовыбор и подключение", "best").apply { tag = "auto-pick" }, gap(12))
            addView(EditText(context).apply {
                hint = "Поиск серверов…"
                setHintTextColor(muted)
                setTextColor(ink)
                textSize = 16f
                setSingleLine(true)
                background = shape(panel, 17, border)
                CosmosFocus.decorateControl(this)
                setPadding(dp(17), dp(13), dp(17), dp(13))
                // The kept query is put back before the watcher is added, so restoring it does not
                // start an extra `updateRows`.
                setText(query)
                contentDescription = "Поиск серверов по названию"
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {}
                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        // Every keystroke stores the text and filters the list again at once.
                        query = s.toString()
                        updateRows()
                    }
                })
            }, gap(18))
            // The three filters exclude each other: each tap sets both `favoritesOnly` and
            // `recentOnly`, so at most one is true. `updateRows` then refreshes the chip
            // highlight.
            addView(responsiveRow(270).apply {
                addView(wide("Все серверы", "filter_all").apply {
                    tag = "filter-all"
                    setOnClickListener {
                        favoritesOnly = false
                        recentOnly = false
                        updateRows()
                    }
                }.also { allFilter = it }, LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    rightMargin = dp(4)
                })
                addView(wide("★ Избранные", "filter_favorites").apply {
                    tag = "filter-favorites"
                    setOnClickListener {
                        favoritesOnly = true
                        recentOnly = false
                        updateRows()
                    }
                }.also { favoritesFilter = it }, LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    leftMargin = dp(4)
                    rightMargin = dp(4)
                })
                addView(wide("Недавние", "filter_recent").apply {
                    tag = "filter-recent"
                    setOnClickListener {
                        favoritesOnly = false
                        recentOnly = true
                        updateRows()
                    }
                }.also { recentFilter = it }, LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    leftMargin = dp(4)
                })
            }, gap(10))
            // Keeps each chip label on one line and shrinks the text from 13sp down to 10sp in 1sp
            // steps when needed.
            for (filter in listOf(allFilter, favoritesFilter, recentFilter)) {
                filter?.let { button ->
                    button.maxLines = 1
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        button,
                        10,
                        13,
                        1,
                        TypedValue.COMPLEX_UNIT_SP
                    )
                }
            }
            addView(responsiveRow(310).apply {
                addView(wide("Все страны ▾", "filter_country").apply {
                    tag = "filter-country"
                    setOnClickListener { chooseCountry() }
                }.also { countryFilter = it }, LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    rightMargin = dp(4)
                })
                addView(wide("Сначала избранные ▾", "filter_sort").apply {
                    tag = "filter-sort"
                    setOnClickListener { chooseSort() }
                }.also { sortFilter = it }, LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    leftMargin = dp(4)
                })
            }, gap(8))
            addView(providerCard(compact = true), gap(14))
            addFeedback(this)
            // Part of the header, above the rows. `updateRows` sets its message and shows it only
            // when the adapter has no rows.
            empty = text("Ничего не найдено", 15, muted).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(30), 0, dp(30))
            }.also { addView(it, gap(0)) }
            // Same single-item header adapter as on the connection page, holding this page's
            // column.
            val header: View = this
            val headerAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                init {
                    setHasStableIds(true)
                }

                override fun getItemCount() = 1
                override fun getItemId(position: Int) = 0L
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                    object : RecyclerView.ViewHolder(header) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            }
            recycler = RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = ConcatAdapter(
                    ConcatAdapter.Config.Builder()
                        .setStableIdMode(
                            ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS
                        )
                        .build(),
                    headerAdapter,
                    this@CosmosHomeView.adapter
                )
                clipToPadding = false
                setPadding(dp(20), 0, dp(20), dp(12))
                itemAnimator = null
            }
            body.addView(recycler, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
    }

    /**
     * Builds the settings page as a plain scrolling column of cards. The lists are not shown here,
     * but rows share action keys with the other pages, and their value labels are kept for
     * `render`.
     */
    private fun settingsPage() {
        scrollPage().apply {
            addView(text("Настройки", 30, ink, true))
            section(this, "ОФОРМЛЕНИЕ")
            card().apply {
                // The theme name is read once while the page is built. It changes only when the
                // page is built again.
                addView(setting("◌", "Тема Cosmos", CosmosTheme.mode(context).title, "theme"))
            }.also { addView(it, gap(9)) }
            section(this, "ПОДПИСКА")
            card().apply {
                addView(setting("+", "Добавить подписку", "Личная ссылка", "add"))
                addView(setting("▣", "Подключить телевизор", "По коду или QR с экрана ТВ", "tv_pair").apply { tag = "tv_pair" })
                // `setting` tags its value text "value". Looking up that tag returns the label,
                // which `render` then fills in.
                autoLabel = setting("↻", "Обновление серверов", "", "auto").also { addView(it) }.findViewWithTag("value")
                sortingLabel = setting("⇅", "Сортировка", "", "sort")
                    .also { addView(it) }
                    .findViewWithTag("value")
                addView(setting("◷", "Продлить подписку", "Тарифы", "renew"))
                addView(setting("▤", "История покупок", "Сумма · дата · статус", "purchases"))
                // The reminder, error report and statistics states are read from their helpers
                // only while the page is built, so a change appears when the tab is opened again.
                addView(setting(
                    "◷",
                    "Напоминания о подписке",
                    if (CosmosSubscriptionReminders.enabled(context)) "Включены" else "Выключены",
                    "reminders"
                ))
                addView(setting("↗", "Личный кабинет", "Открыть", "cabinet"))
            }.also { addView(it, gap(9)) }
            section(this, "УСТРОЙСТВА")
            addView(devicesCard(), gap(9))
            section(this, "СОЕДИНЕНИЕ")
            card().apply {
                recoveryLabel = setting("↻", "Восстановление при смене сети", "", "recovery")
                    .also { addView(it) }
                    .findViewWithTag("value")
                addView(setting("ϟ", "Проверить серверы", "Задержка", "ping"))
                addView(setting("◎", "Проверить подключение", "", "check"))
                addView(setting("⌕", "Диагностика подключения", "Интернет · подписка · сервер · устройства", "diagnostics"))
                addView(setting("⇄", "Сайты и приложения", "Российские сайты напрямую · приложения с VPN и без", "routing").apply {
                    tag = "routing-settings"
                })
                addView(setting("⚙", "Сетевые настройки", "Настроить", "advanced"))
            }.also { addView(it, gap(9)) }
            section(this, "ПРИЛОЖЕНИЕ")
            card().apply {
                // A null key makes this row display-only, without an arrow or a click listener.
                // The version is read when the page is built.
                addView(setting("◉", "Версия", "v${state.version}", null))
                updateLabel = setting("↓", "Обновление приложения", "", "updates")
                    .also { addView(it) }
                    .findViewWithTag("value")
                updateNotificationsLabel = setting(
                    "♧",
                    "Уведомления об обновлениях",
                    "",
                    "update_notifications"
                ).also { addView(it) }.findViewWithTag("value")
                addView(setting("▣", "Сообщения Cosmos", "Новости и технические работы", "messages"))
                addView(setting("✦", "Розыгрыши Cosmos", "Участие и приглашения друзей", "giveaways"))
                addView(setting(
                    "!",
                    "Отчёты об ошибках",
                    if (CosmosErrorReports.enabled(context)) "Включены" else "Выключены",
                    "error_reports"
                ))
                addView(setting("ⓘ", "О приложении", "Cosmos", "about"))
                addView(setting(
                    "▥",
                    "Статистика приложения",
                    if (CosmosTelemetry.enabled(context)) "Включена" else "Выключена",
                    "telemetry"
                ))
            }.also { addView(it, gap(9)) }
            addView(
                wide("Выйти из аккаунта", "logout"),
                gap(24)
            )
            addFeedback(this)
        }
    }

    /**
     * Builds the subscription-status card and sets `accessCard`, `accessTitle`, `accessMessage`
     * and `accessActions` to its views. Each page that adds this card replaces those references.
     */
    private fun subscriptionAccessCard(): LinearLayout =
        card().apply {
            accessCard = this
            tag = "subscription-access-card"
            addView(text("СТАТУС ПОДПИСКИ", 10, muted, true).apply {
                letterSpacing = .10f
            })
            accessTitle = text("", 20, ink, true).apply {
                tag = "subscription-access-title"
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            accessMessage = text("", 14, muted).apply {
                tag = "subscription-access-message"
            }
            addView(accessTitle, gap(8))
            addView(accessMessage, gap(8))
            // The main action gets the accent fill. The refresh action gets no background and
            // smaller text. Both are bound by key, so their taps reach `action`.
            listOf(
                "access_options" to "Восстановить доступ  →",
                "access_refresh" to "↻  Обновить статус"
            ).forEach { (key, description) ->
                wide(description, key).apply {
                    tag = "access-$key"
                    if (key == "access_options") {
                        background = shape(lavender, 14)
                        setTextColor(palette.onAccent)
                    } else {
                        background = null
                        textSize = 12f
                    }
                }.also {
                    accessActions[key] = it
                    addView(it, gap(8))
                }
            }
        }

    /**
     * The whole card is one control bound to "devices". `render` writes the device summary into
     * `devicesLabel`.
     */
    private fun devicesCard(): LinearLayout =
        card().apply {
            tag = "devices-card"
            addView(horizontal().apply {
                addView(text("▣", 25, lavender), LayoutParams(dp(38), -2))
                addView(text("Ваши устройства", 17, ink, true), LayoutParams(0, WRAP_CONTENT, 1f))
                addView(text("›", 25, lavender))
            })
            devicesLabel = text("", 15, lavender, true).apply {
                tag = "devices-summary"
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            addView(devicesLabel, gap(8))
            addView(
                text(
                    "Посмотреть устройства и увеличить лимит",
                    12,
                    muted
                ),
                gap(5)
            )
            contentDescription = "Открыть устройства и увеличить лимит"
            minimumHeight = dp(108)
            bind(this, "devices")
        }

    /**
     * Builds the provider card and sets `providerTitle`, `metadata` and `expiryLabel`. The compact
     * form used on the servers page leaves out the refresh and ping tools, because that page
     * already has them, and also the trial and renew buttons.
     */
    private fun providerCard(compact: Boolean = false): LinearLayout =
        card().apply {
            addView(responsiveRow(280).apply {
                val name = text("", 18, ink, true).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }
                providerTitle = name
                addView(name, LayoutParams(0, WRAP_CONTENT, 1f))
                addView(horizontal().apply {
                    if (!compact) {
                        addView(tool("↻", "Обновить подписку", "refresh"))
                        addView(tool("ϟ", "Проверить задержку серверов", "ping"))
                    }
                    addView(tool("⋯", "Выбрать подписку", "provider"))
                })
            })
            metadata = text("", 12, muted).also { addView(it, gap(7)) }
            expiryLabel = text("", 13, lavender, true).also { addView(it, gap(9)) }
            if (!compact) {
                wide("Попробовать бесплатно — 3 дня", "trial").apply {
                    tag = "trial-button"
                    setTextColor(palette.onAccent)
                    background = shape(lavender, 14)
                    minHeight = dp(54)
                }.also {
                    trialButton = it
                    addView(it, gap(14))
                }
                trialDescription = text("", 12, muted).apply { tag = "trial-description" }
                    .also { addView(it, gap(8)) }
                addView(wide("Продлить подписку  →", "renew"), gap(14))
            }
        }

    /**
     * Rebuilds the server list from `state` and the filter fields, sends it to the adapter, then
     * updates the filter chips, the empty message and the import button. Views missing from the
     * current page are skipped.
     */
    private fun updateRows() {
        // If no server belongs to the chosen country any more, the filter goes back to all
        // countries. This keeps the filter from hiding every row.
        if (country.isNotBlank() && state.servers.none {
                CosmosServerCatalog.country(it.flag) == country
            }
        ) {
            country = ""
        }
        // Blocked access gives an empty list. The servers tab goes through the catalog filter.
        // Other tabs show every server with favourites first, and the sort is stable, so servers
        // keep their order within each group.
        val rows = when {
            state.access.blocked -> emptyList()
            // Recent ids are passed only in recent mode. Otherwise the argument is null.
            currentTab == 1 -> CosmosServerCatalog.filter(
                state.servers,
                query,
                country,
                favoritesOnly,
                state.recentIds.takeIf { recentOnly },
                serverSort
            )
            else -> state.servers.sortedByDescending { it.favorite }
        }
        // Runs even on the settings page, where no list is attached, so the adapter is up to date
        // when the list is attached again.
        adapter.submit(rows, state.selected)
        // The "all" chip is active only when neither of the other two filters is on. Active chips
        // get the selected fill and an accent border.
        allFilter?.let {
            it.isSelected = !favoritesOnly && !recentOnly
            it.background = shape(
                if (it.isSelected) palette.selected else panel,
                13,
                if (it.isSelected) lavender else border
            )
        }
        listOf(
            favoritesFilter to favoritesOnly,
            recentFilter to recentOnly
        ).forEach { (button, active) ->
            button?.isSelected = active
            button?.background = shape(
                if (active) palette.selected else panel,
                13,
                if (active) lavender else border
            )
        }
        favoritesFilter?.text = "★ Избранные"
        // A blank country shows the "all countries" label.
        countryFilter?.text = "${country.ifBlank { "Все страны" }} ▾"
        sortFilter?.text = "${if (recentOnly) {
            "По времени подключения"
        } else {
            serverSort.title
        }} ▾"
        // In recent mode the order comes from connection time, so the sort chooser is disabled and
        // dimmed, and its label says so.
        sortFilter?.isEnabled = !recentOnly
        sortFilter?.alpha = if (recentOnly) 0.40f else 1f
        // The first matching case picks the message: blocked access, no subscription, no servers,
        // no recent server that still exists, favourites mode, and otherwise plain "nothing
        // found".
        empty?.text = when {
            state.access.blocked ->
                "После восстановления доступа список серверов обновится."

            state.accountWithoutSubscription ->
                "После оформления подписки нажмите ↻, чтобы загрузить серверы."

            state.servers.isEmpty() ->
                "Добавьте подписку кнопкой +"

            // This case only applies when none of the recent ids matches a current server. If some
            // recent server still exists but was filtered out, the later cases apply.
            recentOnly && state.recentIds.none { id ->
                state.servers.any { it.id == id }
            } -> "Здесь появятся последние подключённые серверы."

            favoritesOnly -> {
                if (state.servers.any { it.favorite }) {
                    "В избранном ничего не найдено. Измените поиск или " +
                        "откройте «Все серверы»."
                } else {
                    "Пока нет избранных серверов. Откройте «Все серверы» и " +
                        "нажмите ☆ рядом с нужным сервером."
                }
            }

            else -> "Ничего не найдено"
        }
        // Uses the adapter count after `submit`, so the message matches the rows that are actually
        // shown.
        empty?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        homeImport?.visibility = if (state.servers.isEmpty() && !state.access.blocked) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * A row counts as being tested if its id is in `testingIds`, or if a full test is running and
     * the row has no measurement yet (delay 0).
     */
    private fun delayText(item: CosmosServerRow): String =
        CosmosServerCatalog.delayText(
            item.delay,
            item.id in state.testingIds ||
                (state.testing && item.delay == 0L)
        )

    /**
     * Shows the panel on the servers tab only, when the selected server exists in the list and
     * access is not blocked. The button text and enabled state follow the connection state.
     */
    private fun updateSelectedPanel() {
        val current = state.servers.firstOrNull { it.id == state.selected }
        selectedPanel.visibility = if (
            currentTab == 1 && current != null && !state.access.blocked
        ) View.VISIBLE else View.GONE
        selectedPanelTitle?.text = current?.let {
            "${it.flag} ${it.title}"
        }.orEmpty()
        selectedPanelMeta?.text = current?.let {
            val label = when {
                state.running && state.activeServerId == it.id ->
                    "Подключён · "
                else -> "Выбран · "
            }
            label + delayText(it)
        }.orEmpty()
        // Changing shows wait, connected to the selected server shows disconnect, connected to
        // another server shows switch, and otherwise connect. The button works only with a
        // selected server and while nothing is changing or loading.
        selectedPanelButton?.let { button ->
            button.text = when {
                state.changing -> "Подождите…"
                state.running && state.activeServerId == state.selected ->
                    "Отключиться"

                state.running -> "Переключиться"
                else -> "Подключиться"
            }
            button.contentDescription = "${button.text}: ${current?.title.orEmpty()}"
            button.isEnabled = current != null && !state.changing && !state.loading
            button.alpha = if (button.isEnabled) 1f else .4f
        }
    }

    /**
     * Offers "all countries" and then every distinct non-blank country from the current servers,
     * sorted. Choosing one refilters the list and closes the dialog.
     */
    private fun chooseCountry() {
        // If the stored country is not in this list, `indexOf` gives -1 and no entry starts
        // checked.
        val countries = listOf("") + state.servers
            .map { CosmosServerCatalog.country(it.flag) }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
        // The empty entry stands for all countries.
        AlertDialog.Builder(context)
            .setTitle("Страна")
            .setSingleChoiceItems(
                countries.map { it.ifBlank { "Все страны" } }.toTypedArray(),
                countries.indexOf(country)
            ) { dialog, i ->
                country = countries[i]
                updateRows()
                dialog.dismiss()
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    /**
     * Offers every value of the sort type by its title, with the current one checked. Choosing one
     * refilters the list and closes the dialog.
     */
    private fun chooseSort() {
        val values = CosmosServerCatalog.Sort.entries
        AlertDialog.Builder(context)
            .setTitle("Порядок серверов")
            .setSingleChoiceItems(
                values.map { it.title }.toTypedArray(),
                values.indexOf(serverSort)
            ) { dialog, i ->
                serverSort = values[i]
                updateRows()
                dialog.dismiss()
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    /**
     * Puts a padded column into a ScrollView, adds the ScrollView to the page area and returns the
     * column for the caller to fill.
     */
    private fun scrollPage(): LinearLayout {
        val scroll = ScrollView(context).apply {
            // `isFillViewport` stretches short content to the full height of the page area.
            isFillViewport = true
            clipToPadding = false
        }
        val column = vertical().apply { setPadding(dp(20), dp(18), dp(20), dp(16)) }
        scroll.addView(column, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        body.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        return column
    }

    private fun section(column: LinearLayout, title: String) {
        column.addView(text(title, 11, muted, true).apply { letterSpacing = .12f }, gap(25))
    }

    /**
     * Each page adds its own feedback label and sets the `feedback` field to it. `render` shows it
     * only when there is feedback text.
     */
    private fun addFeedback(column: LinearLayout) {
        feedback = text("", 12, muted).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        column.addView(feedback, gap(12))
    }

    /**
     * Builds one settings row: icon, name and value label. The value label is tagged "value" so
     * the caller can find it. A non-null key also adds an arrow and binds the row as a control.
     */
    private fun setting(
        icon: String,
        name: String,
        value: String,
        key: String?
    ): LinearLayout = horizontal().apply {
        setPadding(0, dp(14), 0, dp(14))
        minimumHeight = dp(62)
        addView(text(icon, 23, lavender).apply { gravity = Gravity.CENTER }, LayoutParams(dp(38), -2))
        vertical().apply {
            addView(text(name, 15, ink, true))
            addView(text(value, 12, muted).apply { tag = "value" }, gap(4))
        }.also {
            addView(it, LayoutParams(0, WRAP_CONTENT, 1f).apply {
                leftMargin = dp(8)
                rightMargin = dp(8)
            })
        }
        if (key != null) {
            addView(text(" ›", 22, muted))
            bind(this, key)
        }
    }

    /**
     * A vertical group with rounded corners and a border, used for every card.
     */
    private fun card() = vertical().apply {
        setPadding(dp(14), dp(10), dp(14), dp(13))
        background = shape(panel, 23, border)
    }

    /**
     * A full-width text button bound to `key`, so it reports taps and follows the enabled rules in
     * `render`.
     */
    private fun wide(title: String, key: String) =
        text(title, 13, lavender, true).apply {
            minHeight = dp(46)
            gravity = Gravity.CENTER
            background = shape(palette.selected, 13)
            setPadding(dp(10), dp(12), dp(10), dp(12))
            bind(this, key)
        }

    /**
     * A 44dp square icon button bound to `key`, with a spoken description because it shows only a
     * symbol.
     */
    private fun tool(title: String, description: String, key: String) =
        text(title, 24, lavender).apply {
            // Sizes the icon in dp, so the font scale cannot make it larger than its 44dp box.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
            layoutParams = LayoutParams(dp(44), dp(44)).apply {
                leftMargin = dp(3)
            }
            gravity = Gravity.CENTER
            minWidth = dp(44)
            minHeight = dp(44)
            contentDescription = description
            background = shape(palette.selected, 17)
            bind(this, key)
        }

    /**
     * Adds the view to `controls` under `key`, makes it focusable and clickable, and sends its
     * taps on. The key "servers" switches to the servers tab here. Every other key goes to
     * `action`.
     */
    private fun bind(view: View, key: String) {
        controls.getOrPut(key) { mutableListOf() }.add(view)
        view.isClickable = true
        view.isFocusable = true
        CosmosFocus.decorateControl(view)
        view.setOnClickListener {
            if (key == "servers") showTab(1) else action(key)
        }
    }

    private fun vertical() = LinearLayout(context).apply { orientation = VERTICAL }
    private fun horizontal() = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Returns a horizontal row that stacks its children, each at full width, when the width it is
     * given is below `breakpoint` dp. It puts back their original layout params when the row is
     * wide enough again.
     */
    private fun responsiveRow(breakpoint: Int): LinearLayout =
        object : LinearLayout(context) {
            // Keeps each child's original params while the row is stacked, so they can be put back
            // exactly.
            private val rowParams = mutableMapOf<View, LayoutParams>()

            init {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            // Stacks the children when the row is narrower than the breakpoint.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Example at density 2: a breakpoint of 290 is 580px, so a width of 500px stacks
                // the children and a width of 700px keeps them side by side.
                val stacked = MeasureSpec.getSize(widthMeasureSpec) < dp(breakpoint)
                val next = if (stacked) VERTICAL else HORIZONTAL
                // Children are only changed when the orientation changes, so the saved params are
                // never replaced by the stacked ones.
                if (orientation != next) {
                    orientation = next
                    for (index in 0 until childCount) {
                        val child = getChildAt(index)
                        if (stacked) {
                            rowParams[child] = child.layoutParams as LayoutParams
                            child.layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                                // Every child after the first gets 6dp of space above it when
                                // stacked.
                                if (index > 0) topMargin = dp(6)
                            }
                        } else {
                            rowParams.remove(child)?.let { child.layoutParams = it }
                        }
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }

    /**
     * `textSize` here is in sp, so these texts follow the system font scale unless the caller sets
     * the size again in dp.
     */
    private fun text(
        value: String,
        size: Int,
        color: Int,
        bold: Boolean = false
    ) = TextView(context).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * A rounded background with a fill colour. A 1dp border is added only when a stroke colour is
     * given.
     */
    private fun shape(color: Int, radius: Int, stroke: Int? = null) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
            stroke?.let { setStroke(dp(1), it) }
        }

    /**
     * Full-width layout params with `top` dp of space above, used to space out items in a column.
     */
    private fun gap(top: Int) = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }
    /**
     * Converts dp to pixels, dropping the fraction. Example: at density 1.5, dp(3) is 4.5 and
     * becomes 4px.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
