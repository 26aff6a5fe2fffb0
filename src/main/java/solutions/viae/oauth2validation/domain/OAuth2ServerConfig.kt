/*
 * Groups the server URL, realm and client credentials; proxy settings are optional and default to
 * null.
 */
package solutions.viae.oauth2validation.domain

data class OAuth2ServerConfig(val serverUrl: String,
                              val realm: String,
                              val clientId: String,
                              val clientSecret: String,
                              val proxySettings: ProxySettings? = null)
