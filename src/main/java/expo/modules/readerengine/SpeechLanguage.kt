/*
 * Reduces language tags to a primary subtag. It also decides which languages a voice model can
 * speak and when a passage's language differs from the document's.
 */
package expo.modules.readerengine

import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern

object SpeechLanguage {
    const val RULE_KEY = "#language"
    val SUPERTONIC_3 = setOf("en", "ko", "ja", "ar", "bg", "cs", "da", "de", "el", "es", "et", "fi", "fr", "hi", "hr", "hu", "id", "it", "lt", "lv", "nl", "pl", "pt", "ro", "ru", "sk", "sl", "sv", "tr", "uk", "vi")
    val SUPERTONIC_2 = setOf("en", "ko", "es", "pt", "fr")
    val ENGLISH = setOf("en")

    /**
     * "PT_br" gives "pt". A blank tag, or a primary subtag that isn't two or three letters, gives
     * "und".
     */
    fun base(tag: String?): String = tag.orEmpty().trim().lowercase(Locale.ROOT).split('-', '_').first().takeIf { Pattern.matches("[a-z]{2,3}", it) } ?: "und"

    fun english(tag: String?) = base(tag).let { it == "en" || it == "und" }

    fun languages(model: String) = when {
        SupertonicVoicePresets.find(model)?.version == 3 -> SUPERTONIC_3
        SupertonicVoicePresets.find(model) != null -> SUPERTONIC_2
        model == "pocket-litert-alba" -> setOf("en", "fr")
        model == "pocket-onnx-fr-estelle" -> setOf("fr")
        else -> ENGLISH
    }

    fun speaks(model: String, tag: String?) = if (english(tag)) "en" in languages(model) else base(tag) in languages(model)

    fun of(plan: JSONObject): String = base(plan.optString("language"))

    fun of(rules: Map<String, String>): String = base(rules[RULE_KEY])

    fun passage(tag: String?, document: String?): String {
        val language = base(tag)
        // "fr-CA" in an "en" document gives "fr", while "en-GB" in an undetermined document gives
        // "" because both count as English.
        return if (!tag.isNullOrEmpty() && language != "und" && language != base(document) && !(english(language) && english(document))) language else ""
    }
}
