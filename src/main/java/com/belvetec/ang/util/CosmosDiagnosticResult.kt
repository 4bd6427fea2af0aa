/*
 * Carries a diagnostic state, a message and an optional code.
 */
package com.belvetec.ang.util

data class CosmosDiagnosticResult(
    val state: String,
    val message: String,
    val code: String? = null
)
