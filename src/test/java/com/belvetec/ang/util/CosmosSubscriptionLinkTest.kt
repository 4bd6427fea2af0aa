/*
 * Checks which subscription links validate keeps, and how import links in path or query form yield
 * a validated link.
 */
package com.belvetec.ang.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CosmosSubscriptionLinkTest {
    @Test
    fun acceptsOnlyTokenLinksOnKnownHosts() {
        // Surrounding spaces are trimmed before the link is checked.
        assertEquals("https://sub.alpha.example/abcdef123", CosmosSubscriptionLink.validate("  https://sub.alpha.example/abcdef123 "))
        // Each is rejected: plain http, an unknown host, an explicit port, user info, a query, a
        // path too short, and a nested path.
        listOf(
            "http://sub.alpha.example/abcdef123",
            "https://sub.other.example/abcdef123",
            "https://sub.alpha.example:8443/abcdef123",
            "https://user@sub.alpha.example/abcdef123",
            "https://sub.alpha.example/abcdef123?x=1",
            "https://sub.alpha.example/abc",
            "https://sub.alpha.example/abcdef/123",
        ).forEach { assertNull(it, CosmosSubscriptionLink.validate(it)) }
    }

    @Test
    fun importLinksCarryAValidSubscription() {
        val link = "https://sub.beta.example/token-42x"
        assertEquals(link, CosmosImportLink.subscription("cosmos://import/$link"))
        assertEquals(link, CosmosImportLink.subscription("cosmos://import?url=https%3A%2F%2Fsub.beta.example%2Ftoken-42x"))
        // An extra query parameter rejects the whole import link.
        assertNull(CosmosImportLink.subscription("cosmos://import?url=https%3A%2F%2Fsub.beta.example%2Ftoken-42x&x=1"))
        assertNull(CosmosImportLink.subscription("cosmos://import/https://evil.example/token-42x"))
        // identity drops the scheme and the trailing slash.
        assertEquals("sub.beta.example/token-42x", CosmosImportLink.identity("$link/"))
    }
}
