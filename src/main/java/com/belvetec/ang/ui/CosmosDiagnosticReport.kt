package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosDiagnosticResult

/** One diagnostic run: a result per check, and whether any check is still running. */
data class CosmosDiagnosticReport(
    val internet: CosmosDiagnosticResult = NOT_CHECKED,
    val subscription: CosmosDiagnosticResult = NOT_CHECKED,
    val connection: CosmosDiagnosticResult = NOT_CHECKED,
    val devices: CosmosDiagnosticResult = NOT_CHECKED,
    val running: Boolean = false,
) {
    private companion object {
        val NOT_CHECKED = CosmosDiagnosticResult("skipped", "Не проверено")
    }
}
