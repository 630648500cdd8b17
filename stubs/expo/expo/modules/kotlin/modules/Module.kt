/*
 * Stand-in for the Expo modules runtime (its Android part can't be had here): the base of a native
 * module. The host creates the module, sets appContext, then runs what definition() returns.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition
}
