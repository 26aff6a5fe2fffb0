/*
 * Wraps a raw token string; two instances are equal when their strings match.
 */
package solutions.viae.oauth2validation.domain

data class UserAccessToken(val token: String)
