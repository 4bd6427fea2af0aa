/*
 * Decides which ping batch id may finish: until begin or cancel first runs only a null id is
 * accepted, and afterwards only the current non-null activeId.
 */
package com.belvetec.ang.util

class CosmosPingBatch {
    private var managed = false
    var activeId: String? = null
        private set

    fun begin(id: String) {
        managed = true
        activeId = id
    }

    fun accepts(id: String?) = if (managed) activeId != null && activeId == id else id == null

    fun finish(id: String?): Boolean {
        if (!accepts(id)) return false
        activeId = null
        return true
    }

    fun cancel() {
        managed = true
        activeId = null
    }
}
