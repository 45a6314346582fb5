package expo.modules.readerengine

import kotlin.reflect.KType

import unnamed.Supplier2
import unnamed.TypeReflection

/**
 * Describes the String Java class as a KType through TypeReflection.forClass.
 */
object ReaderEngineModuleDefinitionLambda0InlinedAsyncFunction1 : Supplier2<KType> {
  override fun invoke(): KType =
    TypeReflection.forClass(
      String::class.java
    )
}
