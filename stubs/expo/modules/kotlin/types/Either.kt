// Stand-in for expo-modules-core (not served as a package): a JS value that may be of either of two types.
package expo.modules.kotlin.types

/** [value] with the classes it may be, in order; `int` and other primitives match their boxes. */
open class Either<FirstType : Any, SecondType : Any>(private val value: Any, private vararg val types: Class<*>) {
  /** Whether the value is of the type at [index]. */
  fun b(index: Int): Boolean = types[index].kotlin.javaObjectType.isInstance(value)

  /** The value, as the type at [index]. */
  fun a(index: Int): Any = types[index].kotlin.javaObjectType.cast(value)
}
