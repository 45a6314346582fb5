package expo.modules.readerengine

import org.json.JSONObject

/** Reads the kept text of a Pocket manifest entry. */
object PocketRetentionStore {
  /** The text [json] holds under [key]. */
  @JvmStatic
  fun lookupKey(json: JSONObject, key: String): String = json.getString(key)
}
