/*
 * Builds a token from two JSON segments in URL-safe Base64 without padding and a fixed third
 * segment, parses it with JWT.parse, and checks the header and payload fields read back.
 */
package net.belteria.common.http.jwt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

class JWTTest {

    /**
     * URL-safe alphabet, padding dropped, as in JWT segments.
     */
    private fun segment(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

    @Test
    fun parsesABase64UrlTokenWithoutPadding() {
        val header = segment("""{"alg":"RS256","typ":"JWT","kid":"k?1"}""")
        val payload = segment("""{"sub":"user>>~?","iss":"https://login.example","exp":1714558530,"aud":"app","scope":["read","write"],"extra":1}""")
        val token = "$header.$payload.c2lnbmF0dXJl"
        // The segments hold the URL-safe letters and lack the padding a plain Base64 decoder wants.
        assertTrue(payload, payload.contains('-') || payload.contains('_'))
        assertTrue(header.length % 4 != 0 || payload.length % 4 != 0)

        val jwt = JWT.parse(token)

        assertEquals("RS256", jwt.header.alg)
        assertEquals("k?1", jwt.header.kid)
        assertEquals("user>>~?", jwt.payload.sub)
        assertEquals(1714558530L, jwt.payload.exp)
        // An aud given as a single string comes back as a one-element list.
        assertEquals(listOf("app"), jwt.payload.aud)
        assertEquals(listOf("read", "write"), jwt.payload.scope)
    }
}
