/*
 * Stand-in for the Expo modules runtime (its Android part can't be had here): the promise that an
 * AsyncFunction settles for the JavaScript caller. The host that calls the function hands it in.
 */
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
    fun resolve(value: Any?)

    fun reject(exception: CodedException)
}
