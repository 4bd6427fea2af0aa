package com.belvetec.ang.ui

/**
 * Wraps the activity's handleAction as a plain function value for callbacks.
 */
private class CosmosActivityHandleAction(
    private val activity: CosmosActivity
) : (String) -> Unit {
    override fun invoke(action: String) {
        activity.handleAction(action)
    }
}
