package unnamed

import org.json.JSONObject

object JsonObjects {
  /** A new JSON object holding one entry. */
  fun of(key: String, value: Any?): JSONObject = JSONObject().put(key, value)
}
