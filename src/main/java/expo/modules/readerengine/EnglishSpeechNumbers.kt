/*
 * Turns digits in English text into spoken words in two passes: first it rewrites dash-joined
 * ranges as "X to Y", then it spells out every remaining number. Each match is judged by the text
 * before and after it. ISO dates and labelled ranges stay as written. Numbers after year words or
 * in author-year citations are read as years, and all others are read as cardinals. Leading minus
 * signs are rewritten between the passes, so hyphens inside ranges are already gone by then.
 */
package expo.modules.readerengine

/** Spells out numbers, number ranges and years in English text so that they can be read aloud. */
internal object EnglishSpeechNumbers {
    private val digits = listOf(
        "zero",
        "one",
        "two",
        "three",
        "four",
        "five",
        "six",
        "seven",
        "eight",
        "nine",
    )
    /**
     * Matches comma-grouped thousands such as "1,234.5", plain digit runs, or a bare decimal such
     * as ".5".
     */
    private val number = Regex("""(?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]+)(?:\.[0-9]+)?|\.[0-9]+""")
    private const val numeric = """(?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]+)(?:\.[0-9]+)?|\.[0-9]+"""
    /**
     * The separator is a spaced en or em dash, or a bare hyphen. The lookarounds stop a range from
     * starting inside a word or after a dot, and from ending before a letter, so "10-20th" is left
     * alone.
     */
    private val range = Regex("""(?<![A-Za-z0-9.])($numeric)(?:\s*[–—]\s*|-)($numeric)(?![A-Za-z0-9])""")
    /**
     * The prefix must end with one of these words, optionally followed by spaces.
     */
    private val yearContext = Regex("""(?:\b(?:in|since|during|until|from)|\b(?:the\s+)?year)\s*$""", RegexOption.IGNORE_CASE)
    private val citationAuthor = Regex("""^[^()0-9]*\p{L}[^()0-9]*,\s*$""")
    private val citationEtAl = Regex("""\bet\s+al\.,\s*$""", RegexOption.IGNORE_CASE)
    private const val surname = """\p{Lu}[\p{L}'’-]+"""
    /**
     * Matches a prefix ending like "Smith (" or "Smith and Jones et al. (".
     */
    private val narrativeAuthor = Regex("""\b$surname(?:\s+(?:and|&)\s+$surname)?(?:\s+et\s+al\.)?\s+\(\s*$""")
    /**
     * Matches a suffix such as "a)" or ";" that closes a citation like "(2020a)".
     */
    private val citationEnding = Regex("""^(?:[a-z](?![A-Za-z0-9]))?\s*[);]""")
    private val yearSuffix = Regex("""^[a-z](?![A-Za-z0-9])""")
    /**
     * ISO date spans are recorded so that "2020-01" inside "2020-01-05" is not read as a range.
     */
    private val isoDate = Regex("""(?<![A-Za-z0-9])[0-9]{4}-[0-9]{2}-[0-9]{2}(?![A-Za-z0-9])""")
    // Ranges after these labels are left as written, except plain page and volume ranges.
    private val labelContext = Regex("""\b(?:figure|table|section|pp?\.|pages?|vol\.|volumes?|no\.)\s*$""", RegexOption.IGNORE_CASE)
    // Page and volume ranges without decimals are read as cardinal ranges, never as years.
    private val pageVolumeContext = Regex("""\b(?:pp?\.|pages?|vol\.|volumes?)\s*$""", RegexOption.IGNORE_CASE)
    private val quantitySymbol = Regex("""^\s*[%°]""")
    private val quantity = Regex(
        """^\s+(?:participants?|samples?|patients?|papers?|studies|observations?|items?|units?|words?|tokens?|bytes?|kilobytes?|megabytes?|seconds?|minutes?|hours?|days?|months?|years?|meters?|metres?|kilometers?|kilometres?|kg|g|ms|cm|mm|km|hz|percent)\b""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Date spans are found in the original text because range match positions refer to that same
     * string.
     */
    fun expand(text: String): String {
        val isoDateRanges = isoDate.findAll(text).map { it.range }.toList()
        val withRanges = range.replace(text) { match ->
            replaceRange(text, isoDateRanges, match)
        }
        // A minus sign or hyphen directly before a number is read as "minus".
        val withoutNegativeSignsBeforeNumbers = withRanges.replace(
            Regex("""(?<![A-Za-z0-9])[-−](?=[0-9]|\.[0-9])"""),
            "minus ",
        )
        // Match positions refer to the minus-rewritten string, so that string is also passed as
        // context.
        return number.replace(withoutNegativeSignsBeforeNumbers) { match ->
            replaceNumber(withoutNegativeSignsBeforeNumbers, match)
        }
    }

    /**
     * The year check uses the raw match, so "2,020" fails the four-digit test and is read as a
     * cardinal. A citation letter is separated from the year, giving "twenty twenty a".
     */
    private fun replaceNumber(text: CharSequence, match: MatchResult): CharSequence {
        val raw = match.value
        val value = raw.replace(",", "")
        val prefix = text.substring(0, match.range.first)
        val suffix = text.substring(match.range.last + 1)
        val citationSuffix = yearSuffix.containsMatchIn(suffix)
        return if (isYear(match.value, prefix, suffix)) year(value.toInt()) + (if (citationSuffix) " " else "")
        else cardinal(value)
    }

    private fun replaceRange(text: CharSequence, isoDates: List<IntRange>, match: MatchResult): CharSequence {
        val firstRaw = match.groupValues[1]
        val secondRaw = match.groupValues[2]
        val prefix = text.substring(0, match.range.first)
        // For example, "pp. 12-15" becomes "twelve to fifteen" even when both numbers are four
        // digits.
        val compactPageOrVolume =
            pageVolumeContext.containsMatchIn(prefix) && !firstRaw.contains('.') && !secondRaw.contains('.')
        // This tests two inclusive ranges for overlap against each recorded date span.
        if (isoDates.any { candidate ->
                match.range.first <= candidate.last && match.range.last >= candidate.first
            }
        ) {
            return match.value
        }
        if (labelContext.containsMatchIn(prefix) && !compactPageOrVolume) {
            return match.value
        }
        val suffix = text.substring(match.range.last + 1)
        val firstYear = yearValue(firstRaw)
        val secondYear = yearValue(secondRaw)
        // Year reading needs both ends to be four-digit years, and the context test uses the text
        // after the second number. For example, "from 1990–1995" becomes "nineteen ninety to
        // nineteen ninety five".
        return if (!compactPageOrVolume && firstYear != null && secondYear != null && isYear(firstRaw, prefix, suffix)) {
            "${year(firstYear)} to ${year(secondYear)}"
        } else {
            "${cardinal(firstRaw.replace(",", ""))} to ${cardinal(secondRaw.replace(",", ""))}"
        }
    }

    /**
     * The whole part goes through integer, and the fraction is read digit by digit: "3.14" becomes
     * "three point one four", and ".5" becomes "point five".
     */
    private fun cardinal(raw: String): String {
        val pieces = raw.split('.')
        val whole = if (pieces[0].isEmpty()) "" else integer(pieces[0])
        return whole + if (pieces.size > 1) {
            "${if (whole.isEmpty()) "" else " "}point ${pieces[1].map { digits[it - '0'] }.joinToString(" ")}"
        } else {
            ""
        }
    }

    private fun integer(raw: String): String {
        // Runs longer than nine digits, or with a leading zero, are read digit by digit, so "007"
        // becomes "zero zero seven". This keeps toInt within Int range and makes million the
        // largest scale word.
        if (raw.length > 9 || (raw.length > 1 && raw[0] == '0')) return raw.map { digits[it - '0'] }.joinToString(" ")
        val value = raw.toInt()
        if (value < 10) return digits[value]
        val teens = listOf(
            "ten",
            "eleven",
            "twelve",
            "thirteen",
            "fourteen",
            "fifteen",
            "sixteen",
            "seventeen",
            "eighteen",
            "nineteen",
        )
        if (value < 20) return teens[value - 10]
        if (value < 100) {
            val tens = listOf("", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety")[value / 10]
            val rest = value % 10
            return tens + if (rest > 0) " ${integer(rest.toString())}" else ""
        }
        // The first magnitude not above the value splits it into a quotient and a remainder, each
        // spelled recursively. For example, 1234 becomes "one thousand two hundred thirty four",
        // with no "and".
        for ((magnitude, name) in listOf(1_000_000 to "million", 1_000 to "thousand", 100 to "hundred")) {
            if (value >= magnitude) {
                val rest = value % magnitude
                return "${integer((value / magnitude).toString())} $name${if (rest > 0) " ${integer(rest.toString())}" else ""}"
            }
        }
        error("Invalid number")
    }

    /**
     * Three cases count as a citation: a prefix ending with "et al.,", an unclosed parenthesis
     * holding "Smith, ", or a narrative "Smith (" followed by a closing ")" or ";".
     */
    private fun isCitation(prefix: String, suffix: String): Boolean {
        if (citationEtAl.containsMatchIn(prefix)) return true
        val open = prefix.lastIndexOf('(')
        val close = prefix.lastIndexOf(')')
        // The last "(" must come after the last ")" or have no ")" at all. The text after it, or
        // after its last ";", must look like "(Smith, " for the number to count as a citation year.
        if (open > close && citationAuthor.matches(prefix.substring(open + 1).substringAfterLast(';'))) return true
        return narrativeAuthor.containsMatchIn(prefix) && citationEnding.containsMatchIn(suffix)
    }

    private fun isQuantity(suffix: String): Boolean = quantity.containsMatchIn(suffix) || quantitySymbol.containsMatchIn(suffix)

    private fun isYear(raw: String, prefix: String, suffix: String): Boolean {
        val value = yearValue(raw) ?: return false
        val citationSuffix = yearSuffix.containsMatchIn(suffix)
        // A unit after the number wins over any year context, so "in 1850 patients" stays a
        // cardinal.
        if (isQuantity(if (citationSuffix) suffix.drop(1) else suffix)) return false
        // Without a year keyword before it, only 1500-2099 in a citation or with a letter suffix counts as a year.
        return yearContext.containsMatchIn(prefix) || (value in 1500..2099 && (isCitation(prefix, suffix) || citationSuffix))
    }

    // Reads a year as two pairs of digits, except 2000-2009, which are read as "two thousand ...".
    private fun year(value: Int): String {
        if (value in 2000..2009) return "two thousand${if (value % 100 == 0) "" else " ${integer((value % 100).toString())}"}"
        // For example, 1900 becomes "nineteen hundred", 1905 becomes "nineteen oh five", and 1984
        // becomes "nineteen eighty four".
        if (value % 100 == 0) return "${integer((value / 100).toString())} hundred"
        if (value % 100 < 10) return "${integer((value / 100).toString())} oh ${integer((value % 100).toString())}"
        return "${integer((value / 100).toString())} ${integer((value % 100).toString())}"
    }

    /**
     * Only four-digit values from 1100 to 2099 qualify. isYear narrows this to 1500 and above when
     * no year keyword is present.
     */
    private fun yearValue(raw: String): Int? {
        if (raw.length != 4 || !raw.all { it.isDigit() }) return null
        return raw.toInt().takeIf { it in 1100..2099 }
    }
}
