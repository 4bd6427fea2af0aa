package com.belvetec.ang.ui

import android.content.DialogInterface

private class CosmosActivityOpenInformationListener(
    private val activity: CosmosActivity
) : DialogInterface.OnClickListener {
    /**
     * Any button index opens the information screen with the flag set.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.openInformation(true)
    }
}
