/*
 * Tracks one delay-measurement round at a time and picks the fastest server from it.
 * orderedCandidates rotates the server list between calls. begin opens a request, record keeps
 * positive delays for that request's servers, and finish returns the fastest server that still
 * exists and then resets.
 */
package com.belvetec.ang.util

class CosmosAutoPick {
    data class Result(val requestId: String, val scope: String, val serverId: String?)

    private var cursor = 0
    var requestId: String? = null
        private set
    private var scope = ""
    private var candidates = emptySet<String>()
    private val delays = LinkedHashMap<String, Long>()
    private var queueScope = ""
    private var queue = emptyList<String>()

    fun orderedCandidates(owner: String, servers: List<String>, preferred: String?, parallelism: Int): List<String> {
        val fresh = servers.distinct().sortedBy { it != preferred }
        // A new owner or a changed list restarts rotation from the first entry.
        if (queueScope != owner || queue != fresh) { queueScope = owner; queue = fresh; cursor = 0 }
        if (queue.isEmpty()) return emptyList()
        // With queue [A,B,C], cursor 0 and parallelism 2, this returns [A,B,C] and moves the
        // cursor to 2, so the next call returns [C,A,B].
        val ordered = queue.drop(cursor) + queue.take(cursor)
        cursor = (cursor + parallelism.coerceAtLeast(1).coerceAtMost(queue.size)) % queue.size
        return ordered
    }

    fun begin(id: String, owner: String, servers: List<String>) {
        cancel(); requestId = id; scope = owner; candidates = servers.toSet()
    }

    fun record(id: String?, server: String, delay: Long) {
        // Delays from a stale or cancelled request, from unknown servers, or that are not positive
        // are dropped.
        if (id != null && id == requestId && server in candidates && delay > 0) delays[server] = delay
    }

    fun finish(id: String, existing: Set<String>): Result? {
        if (requestId != id) return null
        // Only servers still present count; if none remain, serverId is null but a Result is still
        // returned.
        val serverId = delays.filterKeys { it in existing }.minByOrNull { it.value }?.key
        return Result(id, scope, serverId).also { cancel() }
    }

    fun cancel() { requestId = null; scope = ""; candidates = emptySet(); delays.clear() }
}
