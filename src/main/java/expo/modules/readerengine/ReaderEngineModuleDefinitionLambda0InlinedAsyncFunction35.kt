package expo.modules.readerengine

import expo.modules.kotlin.Promise

import unnamed.ReflectType
import unnamed.Supplier2
import unnamed.TypeReflection

/**
 * Describes the Promise Java class as a ReflectType via TypeReflection.forClass.
 */
object ReaderEngineModuleDefinitionLambda0InlinedAsyncFunction35 : Supplier2<ReflectType> {
  override fun invoke(): ReflectType =
    TypeReflection.forClass(
      Promise::class.java
    )
}
