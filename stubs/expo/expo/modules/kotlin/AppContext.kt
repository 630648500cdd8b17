/*
 * Stand-in for the Expo modules runtime (its Android part can't be had here): what the host gives a
 * module to reach Android. reactContext is null when the app has no context.
 */
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
