/*
 * Exception carrying the message and optional cause of a failed user-context build.
 */
package solutions.viae.oauth2validation.services

class UserContextBuildingException(errorMessage: String, cause: Exception? = null) : Exception(errorMessage, cause)
