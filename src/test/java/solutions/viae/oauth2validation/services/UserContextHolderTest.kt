/*
 * Runs UserContextHolder end to end against the HTTP server from startOAuth2Server, which answers
 * from data.json on a free local port. Each test builds a holder through holder(), whose defaults
 * carry the secret that the server accepts, and changes one input: the token, the secret, the URL
 * or a proxy. A success is read from Response.data. A failure is read from data being null,
 * together with the text of errorMessage. One server serves every test and is stopped after the
 * last one.
 */
package solutions.viae.oauth2validation.services

import java.io.File
import java.net.ServerSocket
import oauth2server.startOAuth2Server
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import solutions.viae.oauth2validation.domain.OAuth2ServerConfig
import solutions.viae.oauth2validation.domain.ProxySettings
import solutions.viae.oauth2validation.domain.UserAccessToken

/**
 * Runs against the OAuth2 server stand-in of stubs/; its client secret holds a space, '&' and '=',
 * so a fault in the form encoding of the request body fails these tests.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UserContextHolderTest {
    private val server = startOAuth2Server(port = 0, dataFile = File("stubs/oauth2server/data.json"))
    private val serverUrl = "http://127.0.0.1:${server.address.port}"

    @AfterAll
    fun stopServer() = server.stop(0)

    /**
     * Each call builds a fresh holder whose token lambda returns the same fixed string every time.
     */
    private fun holder(token: String, url: String = serverUrl, secret: String = "viae secret&key=1",
                       proxySettings: ProxySettings? = null) =
            UserContextHolder(
                oAuth2ServerConfig = OAuth2ServerConfig(
                    serverUrl = url,
                    realm = "viae",
                    clientId = "oauth2validation",
                    clientSecret = secret,
                    proxySettings = proxySettings
                ),
                getCurrentUserAccessToken = { UserAccessToken(token = token) }
            )

    @Test
    fun `an active token gives the user's context`() {
        val holder = holder(token = "token-alice")
        // data!! fails the test with a NullPointerException if the holder returned a failure. The
        // expected values are the claims stored for token-alice.
        val userContext = holder.getUserContext().data!!
        assertEquals("alice", userContext.userName)
        assertEquals("alice@example.org", userContext.email)
        assertEquals("Alice", userContext.firstName)
        assertEquals("Adams", userContext.lastName)
        assertEquals(setOf("admin", "user"), userContext.globalPermissions)
        assertEquals(mapOf("billing" to setOf("read", "write"), "reports" to setOf("view")),
                userContext.applicationPermissions)
        assertTrue(holder.isAuthenticated())
    }

    @Test
    fun `an expired token gives a failure and is not authenticated`() {
        // The server answers active false when a token has no claims, or when its exp is at or
        // before the current epoch second. The holder is expected to turn that into a message
        // containing "not active".
        val holder = holder(token = "token-expired")
        val response = holder.getUserContext()
        assertNull(response.data)
        assertTrue(response.errorMessage!!.contains("not active"))
        assertFalse(holder.isAuthenticated())
    }

    @Test
    fun `a rejected client gives a failure naming the status`() {
        // Without "&key=1" the secret no longer matches, so the server returns 401 before it looks
        // at the token.
        val response = holder(token = "token-alice", secret = "viae secret").getUserContext()
        assertNull(response.data)
        assertTrue(response.errorMessage!!.contains("401"))
    }

    @Test
    fun `an unreachable server gives a failure`() {
        // Binding port 0 and closing the socket at once yields a port that is most likely unbound,
        // so the connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        val holder = holder(token = "token-alice", url = "http://127.0.0.1:$port")
        assertNull(holder.getUserContext().data)
        assertFalse(holder.isAuthenticated())
    }

    @Test
    fun `proxySettings route the request through the proxy`() {
        // The host oauth2.invalid cannot be resolved, so a success shows the request went through
        // the proxy. The server routes the absolute URI by its path alone.
        val holder = holder(
            token = "token-alice",
            url = "http://oauth2.invalid",
            proxySettings = ProxySettings(host = "127.0.0.1", port = server.address.port)
        )
        assertEquals("alice", holder.getUserContext().data!!.userName)
    }
}
