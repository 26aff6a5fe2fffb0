/*
 * Names the HTTP success status 200 as a compile-time constant.
 */
package solutions.viae.oauth2validation.domain

object StatusCode {
    const val ok = 200
}
