/*
 * Lets only one request run at a time and drops stale results. Binding a new identity or starting
 * a request raises the generation, so older tokens fail to complete.
 */
package com.belvetec.ang.util

class CosmosGiveawayRequestGate {
    var busy = false
        private set
    private var generation = 0L
    private var identity: String? = null

    fun bind(value: String): Boolean {
        if (identity == value) return false
        identity = value
        generation += 1
        busy = false
        return true
    }

    fun begin(): Long? {
        if (busy) return null
        busy = true
        generation += 1
        return generation
    }

    fun complete(request: Long): Boolean {
        // If begin returned 1 and bind later raised the generation to 2, complete(1) returns
        // false.
        if (generation != request || !busy) return false
        busy = false
        return true
    }
}
