package expo.modules.readerengine

import unnamed.ReaderArgument
import unnamed.ReflectType
import unnamed.Supplier2
import unnamed.TypeReflection

/**
 * Describes the ReaderArgument Java class as a ReflectType via TypeReflection.forClass.
 */
object ReaderEngineModuleDefinitionLambda0InlinedAsyncFunction65 : Supplier2<ReflectType> {
  override fun invoke(): ReflectType =
    TypeReflection.forClass(
      ReaderArgument::class.java
    )
}
