package expo.modules.readerengine

import kotlin.reflect.KType

import unnamed.TypeReflection

/**
 * Describes the String Java class as a KType through TypeReflection.forClass.
 */
object ReaderEngineModuleDefinitionLambda0InlinedAsyncFunction14 : () -> KType {
  override fun invoke(): KType =
    TypeReflection.forClass(
      String::class.java
    )
}
