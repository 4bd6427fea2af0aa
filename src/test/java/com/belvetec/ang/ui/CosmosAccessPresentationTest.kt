/*
 * Unit tests, without Robolectric, for how subscription access is shown. They check whether access
 * is blocked, expired or has a device issue, computed from an optional server access record, a
 * fallback expiry, device counts and a fixed clock. The access helper fills only the status,
 * device-limit and blocked fields and leaves every other field null.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.util.CosmosSubscriptionAccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CosmosAccessPresentationTest {
    /**
     * A fixed time in seconds, so the expiry checks do not depend on the real clock.
     */
    private val now = 1_800_000_000L

    private fun access(status: String?, exceeded: Boolean = false, blocked: Boolean = false) =
        CosmosSubscriptionAccess(status, null, exceeded, blocked, null, null, null)

    @Test
    fun expiryBlocksOnlyWhenItHasPassed() {
        // An expiry equal to now already blocks; a fallback of 0 blocks nothing, and an expiry one
        // second ahead is still open.
        assertTrue(CosmosAccessPresentation.from(null, expireFallback = now, nowSeconds = now).blocked)
        assertFalse(CosmosAccessPresentation.from(null, expireFallback = 0, nowSeconds = now).blocked)
        assertFalse(CosmosAccessPresentation.from(null, expireFallback = now + 1, nowSeconds = now).blocked)
        // An EXPIRED server status wins over a fallback expiry that is still in the future.
        assertTrue(CosmosAccessPresentation.from(access("EXPIRED"), expireFallback = now + 1000, nowSeconds = now).expired)
    }

    @Test
    fun serverStatusAndDeviceLimit() {
        val limited = CosmosAccessPresentation.from(access("LIMITED"), nowSeconds = now)
        assertTrue(limited.blocked)
        assertEquals("Подписка недоступна", limited.title)
        // A device issue only warns: with an ACTIVE status and 4 of 3 devices, access stays
        // unblocked.
        val warned = CosmosAccessPresentation.from(access("ACTIVE", exceeded = true), used = 4, limit = 3, nowSeconds = now)
        assertTrue(warned.deviceIssue)
        assertFalse(warned.blocked)
        // Without a server status the counts decide: 3 of 3 is within the limit, 4 of 3 is not.
        assertFalse(CosmosAccessPresentation.from(null, used = 3, limit = 3, nowSeconds = now).deviceIssue)
        assertTrue(CosmosAccessPresentation.from(null, used = 4, limit = 3, nowSeconds = now).deviceIssue)
        assertTrue(CosmosAccessPresentation.from(access("DISABLED", blocked = true), nowSeconds = now).blocked)
    }
}
