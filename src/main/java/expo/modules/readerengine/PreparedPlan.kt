package expo.modules.readerengine

import java.security.MessageDigest
import org.json.JSONObject

// What one preparation was made from:
//   - `identity` hashes the document id, units, pronunciations and,
//     for non-English text, the base language.
//   - `fingerprint` hashes the plan text together with an anchor.
class PreparedPlan private constructor(val json: JSONObject, val text: String, val identity: String) {
  /**
   * Empty when the plan has no documentId.
   */
  val documentId: String get() = json.optString("documentId")

  companion object {
    // The newline separates the plan text from the anchor JSON before hashing.
    fun fingerprint(plan: PreparedPlan, anchor: JSONObject): String = sha256("${plan.text}\n$anchor")

    fun of(json: JSONObject): PreparedPlan {
      val text = json.toString()
      // An absent units or pronunciations array enters the hash as the text "null".
      val id = identity(
        json.optString("documentId"),
        json.optJSONArray("units")?.toString(),
        json.optJSONArray("pronunciations")?.toString(),
        json.optString("language"),
      )
      return PreparedPlan(json, text, id)
    }

    // The preparation input identity, derived from
    // documentId|units|pronunciations; an English language adds
    // nothing, any other appends its base language.
    fun identity(documentId: String, units: String?, pronunciations: String?, language: String? = null): String =
      sha256("$documentId|$units|$pronunciations" + if (SpeechLanguage.english(language)) "" else "|${SpeechLanguage.base(language)}")

    fun parse(text: String): PreparedPlan = of(JSONObject(text))

    private fun sha256(text: String): String = MessageDigest.getInstance("SHA-256")
      .digest(text.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
  }
}
