/*
 * Keeps the user's light or dark appearance choice in a private preference file and maps it to one
 * of two fixed palettes, a theme resource and system bar colors. mode reads the stored value and
 * setMode writes it. palette, apply and applySystemBars each read it again on every call, so a
 * change made through setMode shows on their next call. apply uses setTheme, which must run before
 * an activity inflates its views to have effect.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.belvetec.ang.R

object CosmosTheme {
    enum class Mode(val title: String) { DARK("Тёмная лавандовая"), LIGHT("Светлая лавандовая") }

    data class Palette(
        val background: Int,
        val panel: Int,
        val ink: Int,
        val muted: Int,
        val accent: Int,
        val onAccent: Int,
        val border: Int,
        val selected: Int,
        val success: Int,
        val error: Int,
        val errorPanel: Int,
        val footer: Int,
        val warning: Int
    )

    /**
     * The strings are parsed when the object initializes, so a malformed one would throw
     * IllegalArgumentException there.
     */
    private fun color(value: String): Int = Color.parseColor(value)

    val dark = Palette(
        background = color("#0A0E1C"), panel = color("#131A2D"), ink = color("#F3F1FF"),
        muted = color("#A2ABC2"), accent = color("#BEB5FF"), onAccent = color("#171327"),
        border = color("#303953"), selected = color("#302A4F"), success = color("#74DCCD"),
        error = color("#FFABB7"), errorPanel = color("#311E2D"), footer = color("#0E1323"),
        warning = color("#EFCD7C")
    )

    val light = Palette(
        background = color("#F7F6FC"), panel = color("#FFFFFF"), ink = color("#201B34"),
        muted = color("#625C76"), accent = color("#6542BE"), onAccent = color("#FFFFFF"),
        border = color("#DDD7EC"), selected = color("#EDE6FC"), success = color("#147365"),
        error = color("#AC2446"), errorPanel = color("#FFF0F3"), footer = color("#FFFFFF"),
        warning = color("#866009")
    )

    /**
     * Every call opens the same named file, whatever context is passed, so all screens share one
     * setting.
     */
    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("cosmos_appearance", Context.MODE_PRIVATE)

    /**
     * Anything other than "light", including a missing key, falls back to DARK.
     */
    fun mode(context: Context): Mode =
        if (preferences(context).getString("theme", null) == "light") Mode.LIGHT else Mode.DARK

    fun setMode(context: Context, mode: Mode) {
        // apply() writes to disk in the background but updates memory at once, so a following
        // mode() call already sees the new value.
        preferences(context).edit().putString("theme", if (mode == Mode.LIGHT) "light" else "dark").apply()
    }

    fun palette(context: Context): Palette = if (mode(context) == Mode.LIGHT) light else dark

    fun apply(activity: Activity) {
        activity.setTheme(if (mode(activity) == Mode.LIGHT) R.style.Theme_Cosmos_Light else R.style.Theme_Cosmos)
    }

    fun applySystemBars(activity: Activity) {
        val lightMode = mode(activity) == Mode.LIGHT
        activity.window.statusBarColor = palette(activity).background
        // Below API 26 light navigation-bar icons are unavailable, so the bar stays
        // dark in light mode to keep its light icons visible.
        activity.window.navigationBarColor =
            if (lightMode && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) dark.background
            else palette(activity).background
        // Without a controller the bar colors set above still hold, but icon contrast is left
        // unchanged.
        val insets = WindowCompat.getInsetsController(activity.window, activity.window.decorView) ?: return
        insets.isAppearanceLightStatusBars = lightMode
        insets.isAppearanceLightNavigationBars = lightMode
    }
}
