/*
 * Thin wrappers that pass a tag and message straight to android.util.Log at info, warning or error
 * level.
 */
package com.belvetec.ang.util

import android.util.Log

object LogUtil {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
