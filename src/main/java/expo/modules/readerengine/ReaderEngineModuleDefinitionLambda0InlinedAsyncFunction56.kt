package expo.modules.readerengine

import expo.modules.kotlin.Promise
import kotlin.reflect.KType

import unnamed.TypeReflection

/**
 * Describes the Promise Java class as a KType via TypeReflection.forClass.
 */
object ReaderEngineModuleDefinitionLambda0InlinedAsyncFunction56 : () -> KType {
  override fun invoke(): KType =
    TypeReflection.forClass(
      Promise::class.java
    )
}
