/*
 * Supplies the current wall-clock time in milliseconds since the Unix epoch.
 */
package com.belvetec.ang.util

internal object RefreshClock : () -> Long {
    override operator fun invoke(): Long = System.currentTimeMillis()
}
