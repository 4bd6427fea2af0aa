/*
 * Checks that parseArray accepts only a strict JSON array of configs, each with a non-empty
 * outbounds list of objects, and rewrites whole-number doubles as integers, so 8.0 becomes 8 and
 * 1e2 becomes 100.
 */
package com.belvetec.ang.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CosmosJsonSubscriptionTest {
    @Test
    fun arrayOfConfigsIsNormalized() {
        val configs = CosmosJsonSubscription.parseArray("""[{"outbounds":[{"protocol":"freedom","mux":{"concurrency":8.0}}],"port":1e2}]""")
        assertEquals(listOf("""{"outbounds":[{"protocol":"freedom","mux":{"concurrency":8}}],"port":100}"""), configs)
    }

    @Test
    fun configsWithoutOutboundsOrStrictJsonAreRejected() {
        listOf(
            """[{"outbounds":[]}]""",
            """[{"outbounds":[{"protocol":"freedom"}]}, {"inbounds":[]}]""",
            """[{"outbounds":["freedom"]}]""",
            """[{outbounds:[{"protocol":"freedom"}]}]""",
            """{"outbounds":[{"protocol":"freedom"}]}""",
        ).forEach { raw -> assertThrows(raw, IllegalArgumentException::class.java) { CosmosJsonSubscription.parseArray(raw) } }
    }
}
