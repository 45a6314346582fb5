// Stand-in for expo's TypeDescriptor (not served as a package): the type of a value JS passes, and a
// type with type arguments.
package io.github.expo.modules.v2.types

open class TypeDescriptor(val name: String) {
  class Parametrized(name: String, val arguments: List<TypeDescriptor>) : TypeDescriptor(name)
}
