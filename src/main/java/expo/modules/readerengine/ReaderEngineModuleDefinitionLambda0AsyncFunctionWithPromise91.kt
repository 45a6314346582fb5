/*
 * Returns, on each call, the KType that TypeReflection.typeOf gives for String's Java class.
 */
package expo.modules.readerengine

import kotlin.reflect.KType

import unnamed.TypeReflection

object ReaderEngineModuleDefinitionLambda0AsyncFunctionWithPromise91 : () -> KType {
  override fun invoke(): KType {
    return TypeReflection.typeOf(String::class.java)
  }

}
