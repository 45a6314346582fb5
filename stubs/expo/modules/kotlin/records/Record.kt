// Stand-in for expo-modules-core (not served as a package): records passed between JS and native code.
package expo.modules.kotlin.records

/** A class whose @Field properties are read from and written to a JS object. */
interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
