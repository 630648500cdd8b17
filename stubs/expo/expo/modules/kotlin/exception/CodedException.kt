/*
 * Stand-in for the Expo modules runtime (its Android part can't be had here): an error that reaches
 * JavaScript with its code, e.g. "NO_PERMISSION".
 */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
