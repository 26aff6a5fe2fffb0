/*
 * Pairs a proxy host name with an integer port, compared by value.
 */
package solutions.viae.oauth2validation.domain

data class ProxySettings(val host: String,
                         val port: Int)
