package com.belvetec.ang.ui

/**
 * Wraps the activity's selectServer as a plain function value for callbacks.
 */
private class CosmosActivitySelectServer(
    private val activity: CosmosActivity
) : (String) -> Unit {
    override fun invoke(serverId: String) {
        activity.selectServer(serverId)
    }
}
