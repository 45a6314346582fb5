package expo.modules.readerengine

import unnamed.ReflectType
import unnamed.Supplier2
import unnamed.TypeReflection

/**
 * Always yields the String reflection type; the object keeps no state.
 */
object ReaderEngineModuleDefinitionLambda0AsyncFunctionWithPromise99 : Supplier2<ReflectType> {
  override fun invoke(): ReflectType {
    return TypeReflection.typeOf(String::class.java)
  }

}
