// Stand-in for Expo's CodedException: an error with the code that rejects the script's promise.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
