/*
 * Cuts a run of reading units into one speakable span at a time, where each unit is a JSON object
 * with text, paragraph, language and token starts. span first settles its start position through
 * cursor, which uses nextIndex to step over excluded unit ids. It then appends sentence-bounded
 * pieces, joined by single spaces, until the length budget, the paragraph, the language or the
 * foreign-script run changes. The returned nextIndex and nextOffset are the cursor for the
 * following call.
 */
package expo.modules.readerengine

import org.json.JSONArray
import unnamed.Checker
import unnamed.Logger

object SpeechChunker {

    /**
     * charStart and charEnd index the joined span text, sourceCharStart and sourceCharEnd index
     * the unit's own text, and tokenStart is 0 when the unit is not mapped.
     */
    data class SpanPart(val unitId: String, val order: Int, val charStart: Int, val charEnd: Int, val tokenStart: Int, val sourceCharStart: Int, val sourceCharEnd: Int, val mapped: Boolean)

    data class Span(val parts: List<SpanPart>, val text: String, val nextIndex: Int, val nextOffset: Int, val foreign: Boolean?, val language: String = "")

    fun span(units: JSONArray, stop: Int, exclusions: Set<String>, start: Int, initialOffset: Int, unsupported: ((Int) -> Boolean)?, engineLimit: Int, firstLimit: Int = 0, unsupportedFor: ((String) -> ((Int) -> Boolean)?)? = null): Span? {
        val (startIndex, offset) = cursor(units, start, initialOffset, stop, exclusions)
        if (startIndex >= stop) {
            Checker.report("No unread speech remains.")
            return null
        }
        var index = startIndex
        var characterOffset = offset
        val parts = mutableListOf<SpanPart>()
        val text = StringBuilder()
        var foreign: Boolean? = null
        val paragraph = units.getJSONObject(index).getString("paragraphId")
        val language = units.getJSONObject(index).optString("language")
        val passageUnsupported = if (unsupportedFor != null) unsupportedFor(language) else unsupported
        /**
         * An explicit firstLimit wins; otherwise a span starting at a unit's beginning gets
         * INITIAL_CHARS and a span resuming mid-unit gets CONTINUATION_CHARS.
         */
        val safeLimit = firstLimit.takeIf { it > 0 } ?: if (characterOffset == 0) SpeechSpans.INITIAL_CHARS else SpeechSpans.CONTINUATION_CHARS
        while (index < stop) {
            val unit = units.getJSONObject(index)
            if (exclusions.contains(unit.getString("id"))) {
                index += 1
            } else {
                val sourceText = unit.getString("text")
                if (unit.getString("paragraphId") != paragraph) break
                if (unit.optString("language") != language) break
                if (characterOffset < 0 || characterOffset > sourceText.length) {
                    Checker.report("Invalid speech span cursor.")
                    return null
                }
                if (characterOffset != sourceText.length) {
                    val separator = if (text.isEmpty()) 0 else 1
                    // Budget left after the joining space: with a limit of 200 and 150 characters
                    // already joined, 49 remain. The first part is always attempted, with at least
                    // one character requested.
                    val remaining = safeLimit - text.length - separator
                    if (parts.isNotEmpty() && remaining <= 0) break
                    var end = if (firstLimit > 0) {
                        SpeechSpans.openingEnd(sourceText, characterOffset, maxOf(1, remaining))
                    } else {
                        SpeechSpans.end(sourceText, characterOffset, maxOf(1, remaining))
                    }
                    if (passageUnsupported != null) {
                        val nextForeign = SpeechSpans.foreignAt(sourceText, characterOffset, passageUnsupported)
                        // The first part fixes the span's foreign value, and a piece of the other
                        // kind ends the span, so all parts share that value.
                        if (foreign != null && nextForeign != foreign) break
                        foreign = nextForeign
                        end = SpeechSpans.scriptRunEnd(sourceText, characterOffset, end, passageUnsupported)
                    }
                    val sentence = sourceText.substring(characterOffset, end)
                    // Later pieces must fit whole, space included; only the first piece may exceed
                    // the budget, up to engineLimit.
                    if (parts.isNotEmpty() && text.length + 1 + sentence.length > safeLimit) break
                    if (sentence.length > engineLimit) {
                        Logger.log("A speech sentence exceeds this engine's input limit.")
                        return null
                    }
                    if (text.isNotEmpty()) text.append(' ')
                    val start = text.length
                    text.append(sentence)
                    val tokenStarts = unit.getJSONArray("tokenStarts")
                    var tokenStart: Int? = null
                    // Takes the index of the first token starting at or after the cursor; when no
                    // token does, the value stays null and is stored as 0.
                    for (i in 0 until tokenStarts.length()) if (tokenStarts.getInt(i) >= characterOffset) {
                        tokenStart = i
                        break
                    }
                    parts.add(SpanPart(unit.getString("id"), unit.getInt("order"), start, text.length, if (unit.optBoolean("mapped")) tokenStart ?: 0 else 0, characterOffset, end, unit.optBoolean("mapped")))
                    characterOffset = end
                    // The unit is not finished, so its index and this end offset become the resume
                    // point.
                    if (characterOffset < sourceText.length) break
                    index += 1
                    // A span that resumed inside a unit stops once that unit is finished, unless
                    // an opening limit was given.
                    if (offset > 0 && firstLimit == 0) {
                        characterOffset = 0
                        break
                    }
                } else {
                    index += 1
                }
            }
            characterOffset = 0
        }
        /**
         * After a finished unit, excluded ids are skipped so that the returned cursor points at
         * speakable text.
         */
        var next = if (characterOffset == 0) nextIndex(units, index, stop, exclusions) else index
        return Span(parts, text.toString(), next, characterOffset, foreign, language)
    }

    /**
     * Example: index 3 with offset 10 on a 10-character text returns the next non-excluded unit at
     * offset 0. The offset is dropped when index 3 itself was excluded.
     */
    fun cursor(units: JSONArray, index: Int, offset: Int, stop: Int, exclusions: Set<String>): Pair<Int, Int> {
        var cursor = nextIndex(units, index, stop, exclusions)
        val characterOffset = if (cursor == index) offset else 0
        if (cursor < stop && characterOffset == units.getJSONObject(cursor).getString("text").length) {
            cursor = nextIndex(units, cursor + 1, stop, exclusions)
            return cursor to 0
        }
        return cursor to characterOffset
    }

    fun nextIndex(units: JSONArray, start: Int, stop: Int, exclusions: Set<String>): Int {
        var next = start
        while (next < stop && exclusions.contains(units.getJSONObject(next).getString("id"))) next += 1
        return next
    }
}
