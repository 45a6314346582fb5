package expo.modules.readerengine

import kotlin.reflect.KType

import unnamed.Supplier2
import unnamed.TypeReflection

object ReaderEngineModuleDefinitionLambda0InlinedAsyncFunction19 : Supplier2<KType> {
  override fun invoke(): KType =
    TypeReflection.forClass(
      Int::class.javaPrimitiveType!!
    )
}
