/*
 * Describes the primitive Java int class as a KType through TypeReflection.forClass.
 */
package expo.modules.readerengine

import kotlin.reflect.KType

import unnamed.TypeReflection

object ReaderEngineModuleDefinitionLambda0InlinedAsyncFunction20 : () -> KType {
  override fun invoke(): KType =
    TypeReflection.forClass(
      Int::class.javaPrimitiveType!!
    )
}
