package com.belvetec.ang.util

import java.util.UUID

object Utils {
    /** A new id for a subscription or server: 32 hex digits. */
    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")
}
