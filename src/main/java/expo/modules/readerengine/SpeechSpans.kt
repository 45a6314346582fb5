/*
 * Finds sentence-end offsets in text and picks where a speech span should stop. boundaries() skips
 * periods after abbreviations, section numbering, single initials, "et al." and "etc.", and the
 * other end-choosing methods build on it. openingEnd() tries, in order, a sentence end, then a
 * clause mark, then a space, and finally end(). scriptRunEnd() cuts a span where letters switch
 * between the caller's foreign and native classes.
 */
package expo.modules.readerengine

object SpeechSpans {
    const val VERSION = 1
    const val INITIAL_CHARS = 160
    const val CONTINUATION_CHARS = 320
    const val OPENING_CHARS = 40

    /**
     * A run of terminal marks with any closing quotes or brackets, counted only when whitespace or
     * the text end follows.
     */
    private val terminals = Regex("[.!?]+[\\\"'”’)]*(?=\\s|$)")
    private val abbreviation = Regex(
        "(?i)\\b(?:dr|mr|mrs|ms|prof|fig|figs|eq|eqs|sec|secs|vol|no|vs|e\\.g|i\\.e|cf|pp|approx|resp)\\.$"
    )

    fun boundaries(text: String): List<Int> {
        val candidates = terminals.findAll(text).mapNotNull { match ->
            val end = match.range.last + 1
            val prefix = text.substring(0, end)
            val suffix = text.substring(end).trim()
            // Matches ending in ! or ?, or with only whitespace after them, always count; only
            // periods in mid-text go through the exclusion checks below.
            if (!match.value.endsWith(".") || suffix.isEmpty()) return@mapNotNull end
            if (prefix.matches(Regex("^\\s*(?:\\d+\\.)+\\s*$")) || prefix.contains(abbreviation)) return@mapNotNull null
            // A single capital initial followed by a capitalised word, as in "J. Smith", is not a
            // sentence end.
            if (prefix.contains(Regex("\\b[A-Z]\\.$")) && suffix.contains(Regex("^[A-Z][a-z]"))) return@mapNotNull null
            if (prefix.contains(Regex("(?i)\\bet al\\.$")) && (suffix.first().isLowerCase() || suffix.contains(Regex("^\\(\\d{4}")))) return@mapNotNull null
            if (prefix.contains(Regex("(?i)\\betc\\.$")) && suffix.first().isLowerCase()) return@mapNotNull null
            end
        }.toMutableList()
        // The text length is always the last boundary, so the list is never empty and first() in
        // end() cannot fail.
        if (candidates.lastOrNull() != text.length) {
            // Trailing whitespace only: stretch the last boundary to the end of the text.
            if (candidates.isNotEmpty() && text.substring(candidates.last()).isBlank()) candidates[candidates.lastIndex] = text.length
            else candidates.add(text.length)
        }
        return candidates
    }

    fun end(text: String, start: Int, budget: Int): Int {
        require(start >= 0 && start < text.length && budget > 0)
        val sentences = boundaries(text).filter { it > start }
        // Takes the furthest boundary within budget, or the first one if the first sentence is
        // longer; e.g. boundaries [50, 400], start 0, budget 160 gives 50.
        return sentences.lastOrNull { it - start <= budget } ?: sentences.first()
    }

    fun foreignAt(text: String, start: Int, foreign: (Int) -> Boolean): Boolean {
        var i = start
        while (i < text.length) {
            val point = text.codePointAt(i)
            if (Character.isLetter(point)) return foreign(point)
            i += Character.charCount(point)
        }
        return false
    }

    fun openingEnd(text: String, start: Int, budget: Int = OPENING_CHARS): Int {
        require(start >= 0 && start < text.length && budget > 0)
        val hardEnd = minOf(text.length, start + budget)
        if (hardEnd >= text.length) return text.length
        // A break must land at least half the budget past start, e.g. start 0 and budget 40 need
        // an offset of at least 20.
        val minimum = start + budget / 2
        val sentenceEnd = boundaries(text).lastOrNull { it > start && it <= hardEnd }
        if (sentenceEnd != null && sentenceEnd >= minimum) return sentenceEnd
        val localBoundary = Regex("[,;:—–](?=\\s)").findAll(text.substring(start, hardEnd))
            .lastOrNull()
            ?.let { start + it.range.last + 1 }
        if (localBoundary != null && localBoundary >= minimum) return localBoundary
        val spaceIndex = text.substring(start, hardEnd).indexOf(' ')
        return if (spaceIndex > 0) start + spaceIndex else end(text, start, budget)
    }

    fun scriptRunEnd(text: String, start: Int, end: Int, foreign: (Int) -> Boolean): Int {
        require(start >= 0 && start < text.length && end <= text.length && start + 1 <= end)
        val expected = foreignAt(text, start, foreign)
        var index = start
        while (index < end) {
            val point = text.codePointAt(index)
            if (Character.isLetter(point) && foreign(point) != expected) {
                // Backs up to the start of the word holding the switching letter when a space lies
                // past start, otherwise cuts right at that letter.
                return text.indexOf(' ', index - 1).let { if (it > start) it + 1 else index }
            }
            index += Character.charCount(point)
        }
        return end
    }
}
