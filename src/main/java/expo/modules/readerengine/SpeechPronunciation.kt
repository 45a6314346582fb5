/*
 * Builds a word-to-mode pronunciation map from a reading plan, adjusts it for a passage's language
 * and applies it to text as Android TtsSpans. The "#language" key travels in the same map and is
 * skipped when annotating.
 */
package expo.modules.readerengine

import android.text.Spannable
import android.text.SpannableString
import android.text.style.TtsSpan
import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern

object SpeechPronunciation {
    val commonInitialisms = setOf("AI", "ML", "NLP", "CPU", "GPU", "TPU", "API", "PDF", "HTML", "USB")

    fun forPassage(rules: Map<String, String>, language: String): Map<String, String> {
        // An empty passage language leaves the document's rules unchanged. Otherwise English
        // passages gain the built-in initialisms, while other languages lose every initialism
        // entry set to "letters", even one that came from the plan.
        if (language.isEmpty()) return rules
        val result = rules.toMutableMap()
        result.remove(SpeechLanguage.RULE_KEY)
        if (SpeechLanguage.english(language)) {
            commonInitialisms.forEach { result.putIfAbsent(it, "letters") }
            return result
        }
        commonInitialisms.forEach { if (result[it] == "letters") result.remove(it) }
        result[SpeechLanguage.RULE_KEY] = SpeechLanguage.base(language)
        return result
    }

    /** Built-in initialism defaults plus the plan's pronunciations. */
    fun rules(plan: JSONObject): Map<String, String> = SpeechLanguage.of(plan).let {
        if (SpeechLanguage.english(it)) commonInitialisms.associateWithTo(mutableMapOf()) { "letters" }
        else mutableMapOf(SpeechLanguage.RULE_KEY to it)
    }.also { result ->
        val pronunciations = plan.optJSONArray("pronunciations")
        repeat(pronunciations?.length() ?: 0) { index ->
            val item = pronunciations!!.getJSONObject(index)
            val term = item.optString("text")
            val mode = item.optString("mode")
            // Terms must be 1 to 40 letters, so a plan entry can never overwrite the "#language"
            // key; later items replace earlier ones and the defaults.
            if (term.length in 1..40 && term.all(Char::isLetter) && mode in setOf("letters", "word")) result[term] = mode
        }
    }

    /** Annotates exact whole-word spellings with TTS spans. */
    fun annotate(text: String, rules: Map<String, String>): CharSequence {
        val spanned = SpannableString(text)
        rules.forEach { (word, mode) ->
            if (word == SpeechLanguage.RULE_KEY) return@forEach
            // The match is case-sensitive and rejects a letter or digit on either side; range.last
            // is inclusive, hence the +1 below.
            Regex("(?<![\\p{L}\\p{N}])" + Pattern.quote(word) + "(?![\\p{L}\\p{N}])").findAll(text).forEach {
                val span = if (mode == "letters") TtsSpan.VerbatimBuilder(word).build() else TtsSpan.TextBuilder(word.lowercase(Locale.US)).build()
                spanned.setSpan(span, it.range.first, it.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spanned
    }
}
