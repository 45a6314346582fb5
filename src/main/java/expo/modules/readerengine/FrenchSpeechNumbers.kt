/*
 * Turns the numbers in French text into words that can be read aloud. `expand` runs a fixed chain
 * of regex passes: superscript ordinal marks, abbreviations before a digit, parenthesised clause
 * markers, subdivisions, ordinals, dash and hyphen ranges, leftover digit hyphens, and finally
 * plain numbers, amounts and percentages. Each pass turns its digits into words, so the last pass
 * only sees digits that no earlier pass took. `cardinal` builds words from three-digit groups
 * through `below1000` and `below100`, and `ordinal` adds its suffix to the cardinal text.
 */
package expo.modules.readerengine

import java.util.Locale
import java.util.regex.Pattern

/**
 * Convierte números, ordinales, rangos, importes y abreviaturas de un texto francés
 * en palabras para que se puedan leer en voz alta.
 */
object FrenchSpeechNumbers {
    const val VERSION = 1

    private const val space = """[\s\u00A0\u202F]"""

    private val units = listOf(
        "zéro", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit",
        "neuf", "dix", "onze", "douze", "treize", "quatorze", "quinze", "seize",
    )

    private val tens = listOf(
        "", "dix", "vingt", "trente", "quarante", "cinquante", "soixante",
    )

    /**
     * Values 0–16 come from `units`, 17–19 become dix-x, 70–79 become soixante plus 10–19, and
     * 80–99 become quatre-vingt plus a remainder. For example, 91 gives quatre-vingt-onze through
     * below100(11).
     */
    private fun below100(n: Int): String {
        require(n in 0..99)
        if (n <= 16) return units[n]
        if (n < 20) return "dix-${units[n - 10]}"
        val tensPart = n / 10
        val onesPart = n % 10
        return when (tensPart) {
            7 -> {
                if (onesPart == 1) "soixante et onze"
                else "soixante-${below100(10 + onesPart)}"
            }
            8 -> {
                // Only 80 keeps the s, and 81 gives quatre-vingt-un with no «et».
                if (onesPart == 0) "quatre-vingts"
                else "quatre-vingt-${units[onesPart]}"
            }
            9 -> "quatre-vingt-${below100(10 + onesPart)}"
            else -> {
                val base = tens[tensPart]
                when (onesPart) {
                    0 -> base
                    // A units digit of 1 is joined with «et», so 21 gives vingt et un, while 22
                    // gives vingt-deux.
                    1 -> "$base et un"
                    else -> "$base-${units[onesPart]}"
                }
            }
        }
    }

    // Sin plural (delante de «mille») se quita la s final de «cents» y «vingts».
    private fun below1000(n: Int, pluralizeHundreds: Boolean = true): String {
        require(n in 0..999)
        val hundreds = n / 100
        val rest = n % 100
        val value = when {
            hundreds == 0 -> below100(rest)
            hundreds == 1 -> if (rest == 0) "cent" else "cent ${below100(rest)}"
            // «cents» takes its s only when nothing follows, so 300 gives trois cents but 301
            // gives trois cent un.
            rest == 0 -> "${units[hundreds]} cents"
            else -> "${units[hundreds]} cent ${below100(rest)}"
        }
        // For 200 000, the thousands group gives «deux cent mille».
        return if (!pluralizeHundreds && (value.endsWith("cents") || value.endsWith("vingts"))) {
            value.dropLast(1)
        } else {
            value
        }
    }

    /**
     * The value is split into milliards, millions, thousands and units, each below 1000. Zero
     * groups are skipped and the rest are joined with spaces, so 2 001 000 gives «deux millions
     * mille». Values outside 0..999 999 999 999 fail the require.
     */
    fun cardinal(value: Long): String {
        require(value in 0L..999_999_999_999L)
        if (value == 0L) return units[0]

        val parts = mutableListOf<String>()
        val milliards = (value / 1_000_000_000L).toInt()
        val millions = ((value / 1_000_000L) % 1_000L).toInt()
        val thousands = ((value / 1_000L) % 1_000L).toInt()
        val units = (value % 1_000L).toInt()

        if (milliards > 0) {
            parts += "${below1000(milliards)} milliard${if (milliards > 1) "s" else ""}"
        }
        if (millions > 0) {
            parts += "${below1000(millions)} million${if (millions > 1) "s" else ""}"
        }
        // One thousand is «mille», never «un mille».
        if (thousands == 1) {
            parts += "mille"
        } else if (thousands > 1) {
            parts += "${below1000(thousands, pluralizeHundreds = false)} mille"
        }
        if (units > 0) parts += below1000(units)
        return parts.joinToString(" ")
    }

    /**
     * The ordinal is derived from the cardinal: cinq becomes cinquième, neuf becomes neuvième, the
     * s is dropped from vingts and cents (80 gives quatre-vingtième), and a final e is dropped (4
     * gives quatrième).
     */
    fun ordinal(value: Long, feminine: Boolean = false): String {
        if (value == 1L) return if (feminine) "première" else "premier"
        val cardinal = cardinal(value)
        return when {
            cardinal.endsWith("cinq") -> "${cardinal}uième"
            cardinal.endsWith("neuf") -> "${cardinal.dropLast(1)}vième"
            cardinal.endsWith("vingts") || cardinal.endsWith("cents") ->
                "${cardinal.dropLast(1)}ième"
            cardinal.endsWith("e") -> "${cardinal.dropLast(1)}ième"
            else -> "${cardinal}ième"
        }
    }

    /**
     * The grouped form, with exactly three digits after each narrow space, no-break space, space
     * or dot, is tried before plain digits. For example, «1 234 567» is one integer.
     */
    private const val integerPattern = """\d{1,3}(?:[\u202F\u00A0 .]\d{3})+(?!\d)|\d+"""

    /**
     * Separators are stripped first. «007» gives zéro zéro sept, and digit strings longer than
     * twelve stay within the range of `cardinal` by being spelled out.
     */
    private fun integer(raw: String): String {
        val digits = raw.filter(Char::isDigit)
        // Los números de más de doce cifras y los que empiezan por cero se leen cifra a cifra.
        if (digits.length > 12 || (digits.length > 1 && digits[0] == '0')) {
            return digitsOneByOne(digits)
        }
        return cardinal(digits.toLong())
    }

    /**
     * «,05» gives zéro cinq, and a fraction of more than six digits is also read digit by digit.
     */
    private fun fraction(digits: String): String {
        if ((digits.length > 1 && digits[0] == '0') || digits.length > 6) {
            return digitsOneByOne(digits)
        }
        return cardinal(digits.toLong())
    }

    private fun digitsOneByOne(digits: String): String =
        digits.map { units[it - '0'] }.joinToString(" ")

    fun expand(text: String): String {
        var result = text

        // Superscript marks are normalised first, so that `ordinalPattern` sees 1er and 2e. The
        // number pass runs last, so it never rereads digits that an earlier pass already turned
        // into words.
        result = superscriptOrdinal.replace(result) { expandSuperscriptOrdinal(it) }
        result = abbreviation.replace(result) { expandAbbreviation(it) }
        result = clauseMarker.replace(result) { expandLeadingCardinal(it) }
        result = subdivision.replace(result) { expandCardinalPair(it) }
        result = ordinalPattern.replace(result) { expandOrdinal(it) }
        result = range.replace(result) { expandIntegerRange(it) }
        result = hyphenRange.replace(result) { expandIntegerSpan(it) }
        // Digit hyphens that `hyphenRange` did not take become pauses, so 1-2-3 gives «1, 2, 3»,
        // and «2021-12345» is also split.
        result = codeHyphen.replace(result, ", ")
        result = number.replace(result) { expandNumber(result, it) }

        return result
    }

    private val abbreviations = mapOf(
        "art" to "article",
        "arts" to "articles",
        "par" to "paragraphe",
        "al" to "alinéa",
        "ch" to "chapitre",
        "p" to "page",
        "pp" to "pages",
        "vol" to "volume",
        "no" to "numéro",
        "n°" to "numéro",
    )

    /**
     * The pattern matches only when a digit follows, after optional spaces, and no letter or digit
     * comes before it. The spaces it consumes are replaced by a single space.
     */
    private val abbreviation = Regex(
        """(?<![\p{L}\p{N}])(arts?\.|par\.|al\.|ch\.|pp?\.|vol\.|no\.|n°)[\s\u00A0\u202F]*(?=\d)""",
        RegexOption.IGNORE_CASE,
    )

    private fun expandAbbreviation(match: MatchResult): String {
        // The lowercase token without its dot is always a key of `abbreviations`, because «N°»
        // also lowercases to «n°». A capital in the text gives a capitalised word, so «Art. 5»
        // gives «Article 5».
        val token = match.groupValues[1].lowercase().removeSuffix(".")
        val expanded = abbreviations.getValue(token)
        val final = if (match.value[0].isUpperCase() && expanded.isNotEmpty()) {
            expanded.replaceFirstChar { it.uppercase() }
        } else {
            expanded
        }
        return "$final "
    }

    private val superscriptOrdinal = Regex("""(?<=\d)(ᵉʳ|ʳᵉ|ᵉ)""")

    private fun expandSuperscriptOrdinal(match: MatchResult): String = when (match.value) {
        "ᵉʳ" -> "er"
        "ʳᵉ" -> "re"
        else -> "e"
    }

    private val ordinalPattern = Regex(
        """(?<![\p{L}\p{N}])(\d{1,9})(ers?|res?|ères?|èmes?|emes?|es?)(?![\p{L}\p{N}])""",
    )

    private fun expandOrdinal(match: MatchResult): String {
        val value = match.groupValues[1].toLong()
        val suffix = match.groupValues[2]
        // A suffix starting with r (1re, 2res), or 1 with è (1ère), gives the feminine. A trailing
        // s gives the plural, so 2es gives deuxièmes.
        val feminine =
            suffix.startsWith("r") || (value == 1L && suffix.startsWith("è"))
        val ordinal = ordinal(value, feminine)
        return if (suffix.endsWith("s")) "${ordinal}s" else ordinal
    }

    /**
     * «(3)» at the start, after «:», «;» or «.» plus whitespace, or after a newline becomes
     * «trois,». It must be followed by whitespace, and the prefix is kept.
     */
    private val clauseMarker = Regex(
        """(^|[:;.][\s\u00A0\u202F]+|\n[\s\u00A0\u202F]*)\((\d{1,3})\)(?=[\s\u00A0\u202F])""",
    )

    private fun expandLeadingCardinal(match: MatchResult): String {
        val prefix = match.groupValues[1]
        val value = cardinal(match.groupValues[2].toLong())
        return "$prefix$value,"
    }

    // Subdivisiones como 12(3)b): número, apartado y letra opcional.
    private val subdivision = Regex(
        """(?<![\p{L}\p{N}])(\d{1,4})\((\d{1,3})\)(?:([a-z])\))?""",
    )

    /**
     * «12(3)b)» gives «douze, trois, b».
     */
    private fun expandCardinalPair(match: MatchResult): String {
        val base = cardinal(match.groupValues[1].toLong())
        val value = cardinal(match.groupValues[2].toLong())
        val suffix = match.groupValues[3]
        return if (suffix.isEmpty()) "$base, $value" else "$base, $value, $suffix"
    }

    /**
     * A preceding comma or dot is excluded, so decimals are not read as range starts. «10–20»
     * gives «dix à vingt».
     */
    private val range = Regex(
        """(?<![\p{L}\p{N},.])(\d{1,6})[\s\u00A0\u202F]*[–—][\s\u00A0\u202F]*(\d{1,6})(?!\p{N})""",
    )

    private fun expandIntegerRange(match: MatchResult): String =
        "${integer(match.groupValues[1])} à ${integer(match.groupValues[2])}"

    /**
     * Neighbouring hyphens rule out a match, so «2020-2021» becomes a range while «1-2-3» is left
     * for `codeHyphen`.
     */
    private val hyphenRange = Regex(
        """(?<![\p{L}\p{N},.-])(\d{1,4})-(\d{1,4})(?![\p{N}-])""",
    )

    private val codeHyphen = Regex("""(?<=\d)-(?=\d)""")

    private fun expandIntegerSpan(match: MatchResult): String =
        "${integer(match.groupValues[1])} à ${integer(match.groupValues[2])}"

    private val number = Regex(
        // Moneda delante, entero (con separadores de miles en un solo grupo),
        // decimales tras coma o punto, y moneda o porcentaje detrás.
        """(?:([$€])[\s\u00A0\u202F]?)?(?<!\p{N})($integerPattern)(?:,(\d+)(?!\d)|\.(\d{1,2})(?!\d))?(?:[\s\u00A0\u202F]?([%$€]))?""",
    )

    private fun expandNumber(normalized: String, match: MatchResult): String {
        var groupIndex = 1
        var prefixCurrency = match.groupValues[groupIndex++]
        val integerRaw = match.groupValues[groupIndex++]
        val comma = match.groupValues[groupIndex++]
        val dot = match.groupValues[groupIndex++]
        val suffixCurrency = match.groupValues[groupIndex]
        // «%» is only a suffix, so the currency comes from a «$» or «€» prefix or suffix.
        val currency = prefixCurrency.ifEmpty {
            if (suffixCurrency == "$" || suffixCurrency == "€") suffixCurrency else ""
        }

        // Con moneda se añade «de» tras million/milliard.
        var out = integer(integerRaw)
        if (currency.isNotEmpty()) {
            // Digits that do not fit in a Long count as 0, which gives a singular unit.
            val major = integerRaw.filter(Char::isDigit).toLongOrNull() ?: 0L
            val unit = if (currency == "$") "dollar" else "euro"
            val plural = if (major >= 2) "s" else ""
            // «de» is added only when the words end in million(s) or milliard(s), which means
            // exact multiples of a million.
            val of = if (Pattern.compile("(?:million|milliard)s?$").matcher(out).find()) " de" else ""
            val decimals = comma.ifEmpty { dot }
            // Sólo uno o dos decimales se leen como céntimos.
            val cents = decimals.takeIf { it.length in 1..2 }?.let {
                val minor = it.padEnd(2, '0')
                if (minor == "00") "" else " ${cardinal(minor.toLong())}"
            }.orEmpty()
            out = "$out$of $unit$plural$cents"
        } else if (comma.isNotEmpty()) {
            // Without currency, «3,14» gives «trois virgule quatorze».
            out = "$out virgule ${fraction(comma)}"
        } else if (dot.isNotEmpty()) {
            out = "$out point ${fraction(dot)}"
        }
        // `normalized` is the text as it stood before this pass, which is the text the match
        // ranges refer to. A letter just before the number gets a space, so «A4» gives «A quatre».
        val attached = match.range.first > 0 && normalized[match.range.first - 1].isLetter()
        val separator = if (attached) " " else ""
        return "$separator$out${if (suffixCurrency == "%") " pour cent" else ""}"
    }
}
