/*
 * Holds one trial check result; pending is false when the caller omits it.
 */
package com.belvetec.ang.util

data class CosmosTrialStatus(val eligible: Boolean, val reason: String?, val pending: Boolean = false)
