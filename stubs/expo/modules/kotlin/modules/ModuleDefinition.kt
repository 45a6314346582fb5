// Stand-in for expo-modules-core (not served as a package): the DSL a module describes itself with,
// and the recorded definition that a host calls into.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload

/** One AsyncFunction: its argument classes and a body taking the converted arguments. */
class AsyncFunctionComponent(
  val name: String,
  val argumentTypes: List<Class<*>>,
  private val body: (Array<Any?>) -> Any?,
) {
  private val takesPromise = argumentTypes.lastOrNull() == Promise::class.java

  /** Calls the body with JS-like arguments; the promise settles with its value or its failure. */
  fun call(arguments: List<Any?>, promise: Promise) {
    // Here the body runs at once on the calling thread, whereas expo-modules-core runs
    // AsyncFunction bodies on its background queue.
    try {
      val expected = if (takesPromise) argumentTypes.size - 1 else argumentTypes.size
      // Here the count must match exactly, whereas expo-modules-core lets trailing nullable
      // arguments be left out.
      require(arguments.size == expected) { "$name takes $expected arguments, got ${arguments.size}." }
      val converted = arguments.mapIndexed { index, value -> Conversions.convert(value, argumentTypes[index]) }
      if (takesPromise) {
        body((converted + promise).toTypedArray())
      } else {
        val result = body(converted.toTypedArray())
        promise.resolve(if (result == Unit) null else Conversions.toJs(result))
      }
    } catch (error: Throwable) {
      promise.reject("ERR_FUNCTION_CALL", error.message, error)
    }
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val asyncFunctions: Map<String, AsyncFunctionComponent>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onStartObserving: Map<String?, List<() -> Unit>>,
  val onStopObserving: Map<String?, List<() -> Unit>>,
  val onForeground: List<() -> Unit>,
  val onBackground: List<() -> Unit>,
  val onNewIntent: List<(Intent) -> Unit>,
  val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder(val module: Module) {
  private var name = module::class.java.simpleName
  private val events = linkedSetOf<String>()
  val functions = linkedMapOf<String, AsyncFunctionComponent>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onStartObserving = linkedMapOf<String?, MutableList<() -> Unit>>()
  private val onStopObserving = linkedMapOf<String?, MutableList<() -> Unit>>()
  private val onForeground = mutableListOf<() -> Unit>()
  private val onBackground = mutableListOf<() -> Unit>()
  private val onNewIntent = mutableListOf<(Intent) -> Unit>()
  private val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnCreate(body: () -> Unit) { onCreate += body }

  fun OnDestroy(body: () -> Unit) { onDestroy += body }

  fun OnStartObserving(event: String? = null, body: () -> Unit) { onStartObserving.getOrPut(event) { mutableListOf() } += body }

  fun OnStopObserving(event: String? = null, body: () -> Unit) { onStopObserving.getOrPut(event) { mutableListOf() } += body }

  fun OnActivityEntersForeground(body: () -> Unit) { onForeground += body }

  fun OnActivityEntersBackground(body: () -> Unit) { onBackground += body }

  fun OnNewIntent(body: (Intent) -> Unit) { onNewIntent += body }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult += body }

  fun register(name: String, types: List<Class<*>>, body: (Array<Any?>) -> Any?) {
    functions[name] = AsyncFunctionComponent(name, types, body)
  }

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    register(name, emptyList()) { body() }

  inline fun <reified R, reified P0 : Any> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(name, listOf(P0::class.javaObjectType)) { body(it[0] as P0) }

  inline fun <reified R, reified P0 : Any, reified P1 : Any> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    register(name, listOf(P0::class.javaObjectType, P1::class.javaObjectType)) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0 : Any, reified P1 : Any, reified P2 : Any> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    register(name, listOf(P0::class.javaObjectType, P1::class.javaObjectType, P2::class.javaObjectType)) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }

  inline fun <reified R, reified P0 : Any, reified P1 : Any, reified P2 : Any, reified P3 : Any> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = register(name, listOf(P0::class.javaObjectType, P1::class.javaObjectType, P2::class.javaObjectType, P3::class.javaObjectType)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  inline fun <reified R, reified P0 : Any, reified P1 : Any, reified P2 : Any, reified P3 : Any, reified P4 : Any> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = register(
    name,
    listOf(P0::class.javaObjectType, P1::class.javaObjectType, P2::class.javaObjectType, P3::class.javaObjectType, P4::class.javaObjectType),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

  inline fun <reified R, reified P0 : Any, reified P1 : Any, reified P2 : Any, reified P3 : Any, reified P4 : Any, reified P5 : Any> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = register(
    name,
    listOf(
      P0::class.javaObjectType, P1::class.javaObjectType, P2::class.javaObjectType,
      P3::class.javaObjectType, P4::class.javaObjectType, P5::class.javaObjectType,
    ),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }

  fun build() = ModuleDefinitionData(
    name, events, functions, onCreate, onDestroy, onStartObserving, onStopObserving,
    onForeground, onBackground, onNewIntent, onActivityResult,
  )
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()
