/*
 * Holds the form URL-encoded media type as a compile-time constant.
 */
package solutions.viae.oauth2validation.domain

object MediaType {
    const val applicationWwwFormUrlEncoded = "application/x-www-form-urlencoded"
}
