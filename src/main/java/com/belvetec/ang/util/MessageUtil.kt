/*
 * Two broadcast actions split messages by direction: sendMsg2Service addresses the service and
 * sendMsg2UI the screens, and both go through send, which fills the same three extras. A receiver
 * reads the message code from EXTRA_KEY, its text from EXTRA_CONTENT and the id tying a reply to
 * its request from EXTRA_REQUEST_ID.
 */
package com.belvetec.ang.util

import android.content.Context
import android.content.Intent

/** Messages between the screens and the services of this app, as package-local broadcasts. */
object MessageUtil {
    const val ACTION_SERVICE = "com.belvetec.ang.action.service"
    const val ACTION_UI = "com.belvetec.ang.action.activity"
    const val EXTRA_KEY = "key"
    const val EXTRA_CONTENT = "content"
    const val EXTRA_REQUEST_ID = "request_id"

    fun sendMsg2Service(ctx: Context, what: Int, content: String) {
        // Messages to the service always carry an empty request id.
        send(ctx, ACTION_SERVICE, what, content, "")
    }

    fun sendMsg2UI(ctx: Context, what: Int, content: String, requestId: String = "") {
        send(ctx, ACTION_UI, what, content, requestId)
    }

    private fun send(ctx: Context, action: String, what: Int, content: String, requestId: String) {
        ctx.sendBroadcast(
            Intent(action).setPackage(ctx.packageName)
                .putExtra(EXTRA_KEY, what)
                .putExtra(EXTRA_CONTENT, content)
                .putExtra(EXTRA_REQUEST_ID, requestId)
        )
    }
}
