/*
 * Stand-in for the Expo modules runtime (its Android part can't be had here): the module's
 * definition, built by its block, through which the host runs OnCreate and OnDestroy and calls an
 * AsyncFunction by name, with its arguments and a Promise, on the caller's thread.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name = ""
        private set
    private var onCreate: () -> Unit = {}
    private var onDestroy: () -> Unit = {}
    private val functions = HashMap<String, (Array<out Any?>, Promise) -> Unit>()

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        functions[name] = { _, promise -> body(promise) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <A> AsyncFunction(name: String, body: (A, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as A, promise) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <A, B> AsyncFunction(name: String, body: (A, B, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as A, args[1] as B, promise) }
    }

    fun create() = onCreate()

    fun destroy() = onDestroy()

    fun call(function: String, vararg args: Any?, promise: Promise) = functions.getValue(function)(args, promise)
}
