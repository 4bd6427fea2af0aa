package com.belvetec.ang.ui

import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.util.CosmosMessages

private class CosmosActivityMessageDialog(
    private val activity: CosmosActivity
) : () -> Unit {
    override fun invoke() {
        val message = CosmosMessages.read(activity).firstOrNull { !CosmosMessages.seen(activity, it) } ?: return
        // Checked before marking seen, so a message skipped here stays unseen for a later attempt.
        if (activity.isFinishing || activity.loginOpening) return
        CosmosMessages.markSeen(activity, message)
        AlertDialog.Builder(activity)
            .setTitle(message.title)
            .setMessage(message.body)
            .setPositiveButton("Понятно", null)
            .setNeutralButton("Все сообщения", CosmosActivityOpenInformationListener(activity))
            .show()
    }
}
