/**
 * A caller's part: validates one access token and checks a few permissions.
 * Arguments: serverUrl realm clientId clientSecret token [proxyHost proxyPort]
 */
package example

import solutions.viae.oauth2validation.domain.OAuth2ServerConfig
import solutions.viae.oauth2validation.domain.ProxySettings
import solutions.viae.oauth2validation.domain.UserAccessToken
import solutions.viae.oauth2validation.services.UserContextHolder

fun main(args: Array<String>) {
    // Proxy settings are used only when all seven arguments are given. Then args[5] is the proxy
    // host and args[6] the port, and a port that is not a number throws NumberFormatException.
    val userContextHolder = UserContextHolder(
        oAuth2ServerConfig = OAuth2ServerConfig(
            serverUrl = args[0],
            realm = args[1],
            clientId = args[2],
            clientSecret = args[3],
            proxySettings = if (args.size >= 7) ProxySettings(host = args[5], port = args[6].toInt()) else null
        ),
        getCurrentUserAccessToken = { UserAccessToken(token = args[4]) }
    )
    val response = userContextHolder.getUserContext()
    println(response.data ?: response.errorMessage)
    println("isAuthenticated: ${userContextHolder.isAuthenticated()}")
    // Without a user context, the permission checks are skipped; the error message was already
    // printed above.
    val userContext = response.data ?: return
    println("hasAllThePermissions(admin, user): ${userContext.hasAllThePermissions("admin", "user")}")
    println("hasNoneOfThePermissions(auditor): ${userContext.hasNoneOfThePermissions("auditor")}")
    println("hasOneOfThePermissions(auditor, user): ${userContext.hasOneOfThePermissions("auditor", "user")}")
    println("hasAllTheApplicationPermissions(billing, read, write): " +
            userContext.hasAllTheApplicationPermissions("billing", "read", "write"))
    println("hasOneOfTheApplicationPermissions(reports, edit): " +
            userContext.hasOneOfTheApplicationPermissions("reports", "edit"))
}
