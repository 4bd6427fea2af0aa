package com.belvetec.ang.ui

import androidx.lifecycle.withResumed
import com.belvetec.ang.util.CosmosAutoPick

private class CosmosActivityAutoPickResume(
    private val activity: CosmosActivity,
    private val result: CosmosAutoPick.Result
) {
    /**
     * Runs the pick only while resumed, suspending until the activity reaches that state.
     */
    suspend fun execute() {
        activity.lifecycle.withResumed {
            CosmosActivityAutoPickInvoke(activity, result).invoke()
        }
    }
}
