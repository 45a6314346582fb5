package expo.modules.readerengine

import unnamed.ReflectType
import unnamed.Supplier2
import unnamed.TypeReflection

/**
 * Describes the String Java class as a ReflectType through TypeReflection.forClass.
 */
object ReaderEngineModuleDefinitionLambda0InlinedAsyncFunction14 : Supplier2<ReflectType> {
  override fun invoke(): ReflectType =
    TypeReflection.forClass(
      String::class.java
    )
}
