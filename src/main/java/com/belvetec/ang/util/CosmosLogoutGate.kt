/*
 * Clearing is allowed only while the service is inactive. If acknowledgement is needed, an
 * observed counter must also have exceeded its initial value.
 */
package com.belvetec.ang.util

class CosmosLogoutGate(private val needsAck: Boolean, private val initialCounter: Int) {
    private var acknowledged = false

    fun observe(counter: Int) {
        if (counter > initialCounter) acknowledged = true
    }

    fun canClear(serviceActive: Boolean) = !serviceActive && (!needsAck || acknowledged)
}
