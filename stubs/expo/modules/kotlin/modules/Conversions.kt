// Stand-in for expo-modules-core (not served as a package): converts JS-like values (JSON numbers,
// strings, booleans, objects) to the argument types of a native function, and results back.
package expo.modules.kotlin.modules

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.Enumerable
import org.json.JSONArray
import org.json.JSONObject

object Conversions {
  fun convert(value: Any?, type: Class<*>): Any? {
    if (value == null || value == JSONObject.NULL) return null
    return when {
      type == java.lang.String::class.java -> value as? String ?: value.toString()
      type == java.lang.Integer::class.java -> (value as Number).toInt()
      type == java.lang.Long::class.java -> (value as Number).toLong()
      type == java.lang.Double::class.java -> (value as Number).toDouble()
      type == java.lang.Float::class.java -> (value as Number).toFloat()
      type == java.lang.Boolean::class.java -> value as Boolean
      type == java.net.URL::class.java -> java.net.URL(value as String)
      // Here an Enumerable enum matches a JS value equal to its value field or to its name;
      // expo-modules-core matches by the value of the first constructor parameter, and by name
      // only when the enum has no such parameter.
      type.isEnum && Enumerable::class.java.isAssignableFrom(type) ->
        type.enumConstants.first { enumValue(it) == value || (it as Enum<*>).name == value }
      Record::class.java.isAssignableFrom(type) -> toRecord(value as JSONObject, type)
      else -> value
    }
  }

  private fun enumValue(constant: Any): Any? =
    constant.javaClass.declaredFields.firstOrNull { it.name == "value" }?.let { it.isAccessible = true; it.get(constant) }

  private fun recordFields(type: Class<*>) =
    generateSequence(type) { it.superclass }.flatMap { it.declaredFields.asSequence() }
      .filter { it.isAnnotationPresent(Field::class.java) }
      .onEach { it.isAccessible = true }

  private fun key(field: java.lang.reflect.Field) = field.getAnnotation(Field::class.java).key.ifEmpty { field.name }

  fun toRecord(json: JSONObject, type: Class<*>): Any {
    val record = type.getDeclaredConstructor().newInstance()
    recordFields(type).forEach { field ->
      if (json.has(key(field))) field.set(record, convert(json.get(key(field)), field.type.kotlinObjectType()))
    }
    return record
  }

  private fun Class<*>.kotlinObjectType(): Class<*> = if (isPrimitive) (java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(this, 1), 0)).javaClass else this

  /** Records become maps of their fields, Enumerable enums their value; other values pass as they are. */
  fun toJs(value: Any?): Any? = when (value) {
    is Record -> recordFields(value.javaClass).associate { key(it) to toJs(it.get(value)) }
    is Enumerable -> if (value is Enum<*>) enumValue(value) ?: value.name else value
    is java.net.URL -> value.toString()
    is JSONObject, is JSONArray -> value.toString()
    else -> value
  }
}
