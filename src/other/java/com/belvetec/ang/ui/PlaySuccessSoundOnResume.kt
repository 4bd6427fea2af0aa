/*
 * Callable wrapper that plays the activity's success sound when invoked.
 */
package com.belvetec.ang.ui

class PlaySuccessSoundOnResume(
    private val activity: CosmosRenewalActivity
) : () -> Unit {
    override fun invoke() {
        activity.playSuccessSound()
    }
}
