package unnamed

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/** Describes a Java class as a Kotlin type, as an AsyncFunction's argument type is described. */
object TypeReflection {
  @JvmField
  val container = Container()

  @JvmStatic
  fun typeOf(type: Class<*>): KType = Reflection.typeOf(type)

  @JvmStatic
  fun forClass(type: Class<*>): KType = Reflection.typeOf(type)
}
