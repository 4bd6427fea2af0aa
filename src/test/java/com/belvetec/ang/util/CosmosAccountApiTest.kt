/*
 * Checks how CosmosAccountApi turns server replies into results or into CosmosAuthException.
 * parseEnvelope maps an HTTP status and body to the parsed body or an error, and parseSession
 * reads the token and subscription link from that body.
 */
package com.belvetec.ang.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CosmosAccountApiTest {
    /**
     * A 43-character token, which parseSession accepts, unlike the five-character one below.
     */
    private val token = "t".repeat(43)

    /**
     * Returns the thrown exception so that its code and message can be checked.
     */
    private fun failure(status: Int, body: String) =
        assertThrows(CosmosAuthException::class.java) { CosmosAccountApi.parseEnvelope(status, body) }

    @Test
    fun envelopeFailuresKeepTheirCodeAndOrder() {
        // Status 429 yields rate_limited even though the body names another error.
        assertEquals("rate_limited", failure(429, """{"ok":false,"error":"invalid_code"}""").errorCode)
        val expired = failure(401, """{"ok":false,"error":"invalid_token"}""")
        assertEquals("Срок входа истёк. Выйдите из аккаунта и войдите снова.", expired.userMessage)
        assertEquals("Неверная почта или пароль.", failure(401, """{"ok":false}""").userMessage)
        assertEquals("trial_used", failure(200, """{"ok":false,"error":"trial_used"}""").errorCode)
        // A body that is not JSON fails with no error code.
        assertNull(failure(200, "<html>").errorCode)
        assertTrue(CosmosAccountApi.parseEnvelope(200, """{"ok":true,"x":1}""").has("x"))
    }

    @Test
    fun sessionNeedsAValidTokenAndLink() {
        val session = CosmosAccountApi.parseSession(
            CosmosAccountApi.parseEnvelope(200, """{"ok":true,"accountToken":"$token","subscriptionUrl":"https://sub.alpha.example/abcdef123"}""")
        )
        assertEquals(token, session.token)
        assertEquals("https://sub.alpha.example/abcdef123", session.subscriptionUrl)
        // The overload taking a token accepts an explicit null link and keeps it null.
        assertNull(CosmosAccountApi.parseSession(com.google.gson.JsonParser.parseString("""{"subscriptionUrl":null}""").asJsonObject, token).subscriptionUrl)
        // Rejected in turn: a short token, a missing subscriptionUrl key, and a link on another
        // host.
        listOf(
            """{"accountToken":"short","subscriptionUrl":null}""",
            """{"accountToken":"$token"}""",
            """{"accountToken":"$token","subscriptionUrl":"https://elsewhere.example/abcdef123"}""",
        ).forEach { raw ->
            assertThrows(CosmosAuthException::class.java) {
                CosmosAccountApi.parseSession(com.google.gson.JsonParser.parseString(raw).asJsonObject)
            }
        }
    }
}
