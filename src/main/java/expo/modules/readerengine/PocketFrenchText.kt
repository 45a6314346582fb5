/*
 * Splits French text into speakable chunks that each fit a token budget, with flags read from a
 * JSON manifest. `spoken` passes text through `FrenchSpeechNumbers.expand` and spells out any
 * digits left over. `prepare` normalizes a string and picks a frames-after-EOS guess. `chunks`
 * runs both, then tokenizes and cuts at sentence marks, then at weak marks. It rejoins decimal
 * cuts, packs pieces up to `maxTokens`, applies `PocketTextChunks.split` and finally prepares and
 * encodes each piece.
 */
package expo.modules.readerengine

import org.json.JSONObject
import java.util.regex.Pattern

class PocketFrenchText(manifest: JSONObject, private val tokenizer: PocketTokenizer) {
    /**
     * `text` is already prepared, `ids` is its encoding, and `framesAfterEosGuess` is the second
     * value `prepare` returned for that text.
     */
    data class Chunk(val text: String, val ids: IntArray, val framesAfterEosGuess: Int)

    companion object {
        /** The count of tokens [piece] takes once prepared, as chunking measures it. */
        @JvmStatic
        fun countTokens(text: PocketFrenchText, piece: String): Int = text.tokenizer.encode(text.prepare(piece).first).size

        private const val OPENERS = "\"'“‘([«"
        private const val CLOSERS = "\"'”’)]»"
        private const val TERMINAL = ".!?…"
        private const val WEAK = ",;:-–—"
        /**
         * Matched case-sensitively against the last whitespace-separated word before a mark,
         * period included, by `inner`.
         */
        private val titles = arrayOf("Mr.", "Mrs.", "Ms.", "Dr.", "Prof.", "Rev.", "vs.", "e.g.", "i.e.", "M.", "MM.", "Mme.", "Mmes.", "Mlle.", "Me.", "Mes.", "St.", "Ste.", "art.", "arts.", "par.", "al.", "ch.", "p.", "pp.", "vol.", "no.", "c.", "cf.", "ex.", "inc.", "ltée.", "av.", "boul.").toHashSet()
        private val digitWords = listOf("zéro", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf")
        /**
         * Matches a digit, a dot or comma, more digits and only non-word characters up to the end,
         * so "de 3,5 »" matches.
         */
        private val decimalTail = Pattern.compile("\\d[.,]\\d+\\W*$")

        fun spoken(text: String): String {
            val expanded = FrenchSpeechNumbers.expand(text)
            // The digit's value indexes `digitWords`, so "7" becomes " sept ". A value with no
            // entry gives an empty word. The added spaces are collapsed on the next step.
            val spokenDigits = expanded.replace("\\p{Nd}".toRegex(), { match ->
                val value = Character.getNumericValue(match.value[0])
                " ${digitWords.getOrElse(value) { "" }} "
            })
            return spokenDigits.replace("[ \\t]{2,}".toRegex(), " ")
        }
    }

    /**
     * Applied in key order, each replacement acting on the result of the ones before it.
     */
    private val replacements = manifest.optJSONObject("replace_characters")?.let { characters ->
        characters.keys().asSequence().associateWith { key -> characters.getString(key) }
    } ?: emptyMap()
    private val removeSemicolons = manifest.optBoolean("remove_semicolons", false)
    private val capitalize = manifest.optBoolean("capitalize_first_letter", false)
    private val appendTerminal = manifest.optBoolean("append_terminal_punctuation", false)
    private val padShort = manifest.optBoolean("pad_with_spaces_for_short_inputs", false)
    val maxTokens = manifest.getInt("max_tokens_per_chunk")
    /**
     * Any token id that appears in these encodings counts as a mark in `boundaries`, so the set
     * depends on how the tokenizer splits this string.
     */
    private val sentenceEnds = tokenizer.encode(".!...?").toSet()
    private val weakEnds = tokenizer.encode(",;:").toSet()

    fun prepare(raw: String): Pair<String, Int> {
        var text = raw.trim()
        if (replacements.isNotEmpty()) {
            replacements.forEach { (from, to) -> text = text.replace(from, to) }
            text = text.split("\\s+".toRegex()).filter { it.isNotEmpty() }.joinToString(" ")
            // Drops weak punctuation right after a terminal mark, so "Oui. , non" becomes "Oui.
            // non".
            text = text.replace(
                "([.!?…])\\s*[,;:]".toRegex(),
                "$1",
            )
        }
        // Whitespace-only input reaches here empty, as does input that the replacements erase.
        if (text.isEmpty()) throw IllegalArgumentException("Text prompt cannot be empty")
        text = text.replace("\n", " ").replace("\r", " ").replace("  ", " ")
        if (removeSemicolons) text = text.replace(";", ",")
        val wordCount = text.split("\\s+".toRegex()).filter { it.isNotEmpty() }.size
        // Counted before capitalizing, adding punctuation or padding, so "Oui merci" gives 3 and a
        // five-word text gives 1.
        val framesAfterEos = if (wordCount <= 4) 3 else 1

        if (capitalize) {
            // Skips leading openers so "«bonjour" becomes "«Bonjour".
            val first = text.indexOfFirst { it !in OPENERS }
            if (first >= 0 && !text[first].isUpperCase()) {
                text = text.replaceRange(first, first + 1, text[first].uppercaseChar().toString())
            }
        }
        if (appendTerminal) {
            // Closing quotes and brackets stay after the added terminal mark.
            val body = text.trimEnd { it in CLOSERS || it == ' ' }
            // Example: 'dit "oui"' gives body 'dit "oui' and closing '"', and becomes 'dit
            // "oui."'. A trailing "bonjour," becomes "bonjour." instead of "bonjour,.".
            val closing = text.substring(body.length).trim()
            val last = body.lastOrNull()
            if (last != null && last !in TERMINAL) {
                text = if (last in WEAK) "${body.trimEnd { it in WEAK || it == ' ' }}.$closing" else "$body.$closing"
            }
        }
        if (padShort && text.split("\\s+".toRegex()).filter { it.isNotEmpty() }.size < 5) {
            text = " ".repeat(8) + text
        }
        return text to framesAfterEos
    }

    fun chunks(raw: String): List<Chunk> {
        // The frames value is discarded here; each final chunk gets its own from the later
        // `prepare`.
        val (wholeText, _) = prepare(spoken(raw))
        // Removes the short-input padding before tokenizing. The padding is added again per chunk
        // at the end.
        val whole = wholeText.trim()
        val tokens = tokenizer.encode(whole).toList()
        val parts = ArrayList<Pair<Int, String>>()
        segments(tokens, boundaries(tokens, sentenceEnds)).forEach { (count, text) ->
            if (count <= maxTokens) {
                parts += count to text
                return@forEach
            }
            // Sentences that are too long are split again at weak punctuation.
            val inner = tokenizer.encode(text.trim()).toList()
            val split = segments(inner, boundaries(inner, weakEnds))
            if (split.size > 1) parts += split else parts += count to text
        }

        // A segment ending in a decimal number was cut inside the number; join it with the next one.
        val merged = ArrayList<Pair<Int, String>>()
        parts.forEach { (count, text) ->
            val prior = merged.lastOrNull()
            if (prior != null && decimalTail.matcher(prior.second).find()) {
                // Counts are summed rather than re-measured. The merged entry is checked again
                // against the next part.
                merged[merged.lastIndex] = prior.first + count to "${prior.second.trimEnd()} ${text.trim()}"
            } else {
                merged += count to text
            }
        }

        val groups = ArrayList<String>()
        var group = ""
        var total = 0
        // Greedy packing, traced with `maxTokens` 50 and counts 20, 25, 10. 20 plus 25 gives 45,
        // so they join; adding 10 gives 55, so the pair is emitted and a new group starts at 10.
        merged.forEach { (count, text) ->
            if (group.isNotEmpty()) {
                total += count
                if (total <= maxTokens) {
                    group = "$group $text"
                    return@forEach
                }
                groups += group.trim()
            }
            group = text
            total = count
        }
        if (group.isNotEmpty()) groups += group.trim()

        val limited = ArrayList<String>()
        groups.forEach { item ->
            limited += PocketTextChunks.split(item, maxTokens) { piece -> tokenizer.encode(prepare(piece).first).size }
        }
        return limited.map { item ->
            val (prepared, eos) = prepare(item)
            Chunk(prepared, tokenizer.encode(prepared), eos)
        }
    }

    /**
     * Returns token indexes starting at 0 and ending at the token count. After a run of marks, the
     * first non-mark token is a candidate cut. That index is at least 1, which `inner` and
     * `skipClosers` rely on.
     */
    private fun boundaries(tokens: List<Int>, marks: Set<Int>): List<Int> {
        val out = mutableListOf(0)
        var ready = false
        tokens.forEachIndexed { index, id ->
            when {
                id in marks -> ready = true
                ready -> {
                    ready = false
                    if (!inner(tokens, index)) {
                        val end = skipClosers(tokens, index)
                        if (end < tokens.size) out += end
                    }
                }
            }
        }
        out += tokens.size
        return out
    }

    // A mark is not a boundary when a letter or digit follows it directly or when it ends a known title.
    private fun inner(tokens: List<Int>, index: Int): Boolean {
        // The second character is the one right after the mark only when the mark decodes to a
        // single character. A following letter or digit, as in "3.5", means no cut.
        val marker = decode(tokens.subList(index - 1, index + 1))
        if (marker.length >= 2 && marker[1].isLetterOrDigit()) return true
        val tail = decode(tokens.subList((index - 6).coerceAtLeast(0), index))
            .split("\\s+".toRegex())
            .filter { it.isNotEmpty() }
        // The last word is trusted only if another word precedes it in the six-token window or the
        // window reaches the start. This keeps a word cut off at the window's edge from being
        // matched.
        val title = tail.lastOrNull()?.takeIf { tail.size > 1 || index - 6 <= 0 } ?: return false
        return title in titles
    }

    // Moves the boundary past closing quotes and brackets that follow the mark.
    private fun skipClosers(tokens: List<Int>, index: Int): Int {
        val before = decode(tokens.subList(index - 1, index))
        var end = index
        val limit = minOf(tokens.size, index + 8)
        for (next in index + 1..limit) {
            val current = decode(tokens.subList(index - 1, next))
            val following = current.drop(before.length)
            if (following.isEmpty()) break
            // U+FFFD appears when a multi-byte closer is only partly decoded. The end advances
            // only once the closers decode fully, up to eight tokens ahead.
            if (following.all { it in CLOSERS || it == '\uFFFD' }) {
                if (!following.contains('\uFFFD')) end = next
            } else {
                break
            }
        }
        return end
    }

    /**
     * Each adjacent pair of bounds gives one segment of its token count and decoded text.
     */
    private fun segments(tokens: List<Int>, bounds: List<Int>): List<Pair<Int, String>> =
        (0 until bounds.size - 1).map { index ->
            bounds[index + 1] - bounds[index] to decode(tokens.subList(bounds[index], bounds[index + 1]))
        }

    private fun decode(ids: List<Int>) = tokenizer.decode(ids)
}
