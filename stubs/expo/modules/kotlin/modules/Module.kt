// Stand-in for expo-modules-core (not served as a package): the base class of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** The definition, built once; the host calls into it. */
  val declared: ModuleDefinitionData by lazy { definition() }

  /** Sends an event to JS; the name must be one that the definition lists in Events. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) = deliver(name, body)

  fun sendEvent(name: String, body: android.os.Bundle?) = deliver(name, body)

  private fun deliver(name: String, body: Any?) {
    require(name in declared.events) { "Event '$name' is not listed in the module's Events." }
    appContext.eventListener(declared.name, name, body)
  }
}
