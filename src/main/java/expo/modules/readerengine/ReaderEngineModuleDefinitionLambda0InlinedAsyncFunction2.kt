/*
 * Describes the primitive Java double class as a KType through TypeReflection.forClass.
 */
package expo.modules.readerengine

import kotlin.reflect.KType

import unnamed.TypeReflection

object ReaderEngineModuleDefinitionLambda0InlinedAsyncFunction2 : () -> KType {
  override fun invoke(): KType =
    TypeReflection.forClass(
      Double::class.javaPrimitiveType!!
    )
}
