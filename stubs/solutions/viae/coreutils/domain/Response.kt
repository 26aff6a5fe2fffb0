/**
 * Stand-in for the Response of the coreutils library, which can't be had here: only what this
 * library calls. A success holds its data; a failure holds no data and keeps its message.
 */
package solutions.viae.coreutils.domain

import kotlin.reflect.KClass

class Response<T> private constructor(val data: T?, val errorMessage: String?) {

    companion object {
        fun <T> success(data: T): Response<T> = Response(data = data, errorMessage = null)

        /**
         * The message is prefixed with the name of the class that failed.
         */
        fun <T> failure(source: KClass<*>, message: String): Response<T> =
                Response(data = null, errorMessage = "${source.simpleName}: $message")
    }
}
