package expo.modules.readerengine

import unnamed.ReflectType
import unnamed.Supplier2
import unnamed.TypeReflection

object ReaderEngineModuleDefinitionLambda0InlinedAsyncFunction2 : Supplier2<ReflectType> {
  override fun invoke(): ReflectType =
    TypeReflection.forClass(
      Double::class.javaPrimitiveType!!
    )
}
