// Stand-in for React Native's bridge maps (react-android is not served): a map a native call hands to JS.
package com.facebook.react.bridge

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) { values[key] = value }

  fun putDouble(key: String, value: Double) { values[key] = value }

  fun putInt(key: String, value: Int) { values[key] = value }

  fun putBoolean(key: String, value: Boolean) { values[key] = value }

  fun putMap(key: String, value: WritableMap?) { values[key] = value }

  fun putNull(key: String) { values[key] = null }

  /** The entries, nested maps included, as plain Java maps. */
  fun toHashMap(): HashMap<String, Any?> =
    HashMap(values.mapValues { (_, value) -> if (value is WritableMap) value.toHashMap() else value })

  override fun toString() = org.json.JSONObject(toHashMap() as Map<*, *>).toString()
}

object Arguments {
  @JvmStatic
  fun createMap() = WritableMap()
}
