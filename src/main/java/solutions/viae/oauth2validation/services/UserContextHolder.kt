/*
 * Validates the current user's access token against the configured OAuth2 server's introspection
 * endpoint and turns the reply into a UserContext. The token supplier is called on every request,
 * so no user data is cached, while one HttpClient built in init is reused for all calls.
 * getUserContext passes the token to verifyAccessToken, which posts it with the client credentials
 * and maps the JSON answer, and isAuthenticated reduces that result to true or false.
 */
package solutions.viae.oauth2validation.services

import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import solutions.viae.coreutils.domain.Response
import solutions.viae.oauth2validation.domain.MediaType
import solutions.viae.oauth2validation.domain.OAuth2ServerConfig
import solutions.viae.oauth2validation.domain.StatusCode
import solutions.viae.oauth2validation.domain.UserAccessToken
import solutions.viae.oauth2validation.domain.UserContext
import solutions.viae.oauth2validation.utils.ViaeBodyPublishers

class UserContextHolder(
    private val oAuth2ServerConfig: OAuth2ServerConfig,
    private val getCurrentUserAccessToken: () -> UserAccessToken
) {
    private val httpClient: HttpClient

    init {
        // Prefers HTTP/2 with fallback to HTTP/1.1, follows redirects except HTTPS to HTTP, and
        // gives up connecting after one second, so an unreachable server quickly becomes a failure
        // response.
        var builder = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(1))

        if (oAuth2ServerConfig.proxySettings != null) {
            builder = builder.proxy(
                ProxySelector.of(
                    InetSocketAddress(
                        oAuth2ServerConfig.proxySettings.host,
                        oAuth2ServerConfig.proxySettings.port
                    )
                )
            )
        }
        httpClient = builder.build()

    }

    @Throws(UserContextBuildingException::class)
    fun getUserContext(): Response<UserContext> {
        // Exceptions from the token supplier are not caught here and reach the caller; errors
        // during verification come back as a failure Response instead.
        val token = getCurrentUserAccessToken()
        return verifyAccessToken(token.token)
    }

    fun isAuthenticated(): Boolean {
        return try {
            // userName is read only to trigger the !!: a response without data throws, and the
            // catch turns that, like any other error, into false.
            getUserContext().data!!.userName
            true
        } catch (exception: Exception) {
            false
        }
    }

    private fun verifyAccessToken(token: String): Response<UserContext> {
        return try {
            val request = HttpRequest.newBuilder()
                .POST(
                    ViaeBodyPublishers.ofFormData(
                        "grant_type" to "client_credentials",
                        "client_id" to oAuth2ServerConfig.clientId,
                        "client_secret" to oAuth2ServerConfig.clientSecret,
                        "token" to token,
                    )
                )
                .header("Content-Type", MediaType.applicationWwwFormUrlEncoded)
                .uri(
                    URI.create(
                        "${oAuth2ServerConfig.serverUrl}/realms/${oAuth2ServerConfig.realm}/protocol/openid-connect/token/introspect"
                    )
                )
                .build()

            val response = httpClient.send(
                request,
                HttpResponse.BodyHandlers.ofString()
            )

            // Any status other than StatusCode.ok fails with the status and body in the message;
            // this and every later throw is caught at the end of the method.
            if (response.statusCode() != StatusCode.ok) {
                throw UserContextBuildingException("could not validate token => ${response.statusCode()}: ${response.body()}")
            }
            val json = Json.parseJson(response.body()).jsonObject
            // A missing or non-boolean active field also throws, so only an explicit true lets the
            // token pass.
            if (json.getPrimitive("active").boolean.not()) {
                throw UserContextBuildingException("token is expired/not active")
            }

            // client id -> set of roles granted for that client
            val applicationPermissions = json["resource_access"]?.jsonObject?.content
                ?.mapValues {
                    // Example: {"app":{"roles":["r1","r2"]}} becomes app -> {r1, r2}; without
                    // resource_access the map is empty, but a client entry lacking roles fails the
                    // call.
                    it.value.jsonObject.getArray("roles")
                        .map { it.primitive.content }
                        .toSet()
                } ?: mapOf()

            // username and realm_access.roles are required, so their absence fails the whole call,
            // while email and the name fields may be null; repeated roles collapse into one set
            // entry.
            Response.success(
                UserContext(
                    userName = json.getPrimitive("username").content,
                    email = json.getPrimitiveOrNull("email")?.content,
                    firstName = json.getPrimitiveOrNull("given_name")?.content,
                    lastName = json.getPrimitiveOrNull("family_name")?.content,
                    globalPermissions = json.getObject("realm_access").getArray("roles").map { it.primitive.content }.toSet(),
                    applicationPermissions = applicationPermissions,
                    attributes = mutableMapOf()
                )
            )
        } catch (exception: Exception) {
            // Only the localized message of the caught exception survives, so callers see a
            // failure rather than an exception.
            Response.failure(
                UserContextHolder::class,
                "could not build user context: ${exception.localizedMessage}"
            )
        }

    }
}
