// Stand-ins for Expo's module runtime (not served here): a module and the definition that its
// ModuleDefinition { } block builds.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.host.eventListener(name, body)
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  var destroy = {}

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {}

  fun OnDestroy(body: () -> Unit) {
    destroy = body
  }

  fun Function(name: String, body: () -> Any?) = add(name, false) { body() }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) =
    add(name, P0::class == Promise::class) { body(it[0] as P0) }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) =
    add(name, P1::class == Promise::class) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> Any?) =
    add(name, P2::class == Promise::class) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  /**
   * With a trailing Promise parameter the body gets the call's promise and settles it; otherwise
   * its value resolves the promise (Unit as null), and an exception it throws rejects it.
   */
  fun add(name: String, takesPromise: Boolean, body: (List<Any?>) -> Any?) {
    functions[name] = { args, promise ->
      try {
        val result = body(if (takesPromise) args + promise else args)
        if (!takesPromise) promise.resolve(result.takeIf { it != Unit })
      } catch (e: Exception) {
        promise.reject("ERR_UNEXPECTED", e.message, e)
      }
    }
  }
}
