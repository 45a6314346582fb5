/*
 * Rewrites text so an English speech engine can read it aloud, one code point at a time. Each
 * character is looked up first in a fixed replacement table, then in a Greek-letter table. If
 * neither matches, its Unicode type decides: whitespace becomes one space, control and format
 * characters are dropped, and listed punctuation, letters, digits and marks pass through. Anything
 * else is spoken by its lowercased Unicode name.
 */
package expo.modules.readerengine

import java.util.Locale

internal object EnglishSpeechSymbols {
  /**
   * Keys are single chars, so only Basic Multilingual Plane characters can match. Most values are
   * padded with spaces so they stay separate words, e.g. "5$" becomes "5 dollars ".
   */
  private val replacements = mapOf(
    // Middots, bullets and brackets.
    '·' to " dot ",
    '•' to ",",
    '‣' to ",",
    '\u2219' to " dot ",
    '[' to "(",
    ']' to ")",
    '{' to "(",
    '}' to ")",
    // Curly quotes and dashes.
    '“' to "\"",
    '”' to "\"",
    '–' to "—",
    '‘' to "\"",
    '’' to "'",
    // Hyphens, soft hyphens and unusual spaces.
    '‐' to " ",
    '‑' to " ",
    '‒' to "—",
    '\u00ad' to "",
    '\u00a0' to " ",
    '\u200b' to " ",
    '\ufeff' to " ",
    // Ligatures.
    'ﬁ' to "fi",
    'ﬂ' to "fl",
    'ﬀ' to "ff",
    'ﬃ' to "ffi",
    'ﬄ' to "ffl",
    // Symbols spoken as words.
    '¼' to " one quarter ",
    '½' to " one half ",
    '¾' to " three quarters ",
    '\u00b5' to " micro ",
    '$' to " dollars ",
    '€' to " euros ",
    '£' to " pounds ",
    '#' to " number ",
    '@' to " at ",
    '_' to " underscore ",
    '^' to " to the power of ",
    '\\' to " backslash ",
    '|' to " vertical bar ",
    '~' to " tilde ",
    '≤' to " less than or equal to ",
    '≥' to " greater than or equal to ",
    '≠' to " not equal to ",
    '≈' to " approximately equal to ",
    '±' to " plus or minus ",
    '÷' to " divided by ",
    '∞' to " infinity ",
    '\u2211' to " summation ",
    '∫' to " integral ",
    '∂' to " partial ",
    '√' to " square root ",
    '∈' to " is an element of ",
    '∉' to " is not an element of ",
    '→' to " right arrow ",
    '←' to " left arrow ",
    '↔' to " double arrow ",
    '©' to " copyright ",
    '®' to " registered ",
    '™' to " trademark ",
    '†' to " dagger ",
    '‡' to " double dagger ",
    '°' to " degrees ",
    '¹' to " superscript one ",
    '²' to " superscript two ",
    '³' to " superscript three ",
    '⁰' to " superscript zero ",
    '⁴' to " superscript four ",
    '⁵' to " superscript five ",
    '⁶' to " superscript six ",
    '⁷' to " superscript seven ",
    '⁸' to " superscript eight ",
    '⁹' to " superscript nine ",
    '₀' to " subscript zero ",
    '₁' to " subscript one ",
    '₂' to " subscript two ",
    '₃' to " subscript three ",
    '₄' to " subscript four ",
    '₅' to " subscript five ",
    '₆' to " subscript six ",
    '₇' to " subscript seven ",
    '₈' to " subscript eight ",
    '₉' to " subscript nine ",
  )

  /**
   * Pairs each name with the character at the same position in the escaped string. zip stops at
   * the shorter input, so both must keep the same length and order.
   */
  private val greek = listOf(
    "alpha",
    "beta",
    "gamma",
    "delta",
    "epsilon",
    "zeta",
    "eta",
    "theta",
    "iota",
    "kappa",
    "lambda",
    "mu",
    "nu",
    "xi",
    "omicron",
    "pi",
    "rho",
    "sigma",
    "tau",
    "upsilon",
    "phi",
    "chi",
    "psi",
    "omega",
  ).zip("\u03b1\u03b2\u03b3\u03b4\u03b5\u03b6\u03b7\u03b8\u03b9\u03ba\u03bb\u03bc\u03bd\u03be\u03bf\u03c0\u03c1\u03c3\u03c4\u03c5\u03c6\u03c7\u03c8\u03c9".toList())
    .associate { (name, letter) -> letter to " $name " }

  fun expand(text: String): String {
    val output = StringBuilder()
    text.codePoints().forEach { point ->
      val character = if (point <= Char.MAX_VALUE.code) point.toChar() else null
      val category = Character.getType(point)
      val expanded = character?.let {
        // Lowercasing first lets capitals read like small letters; the when cases cover characters
        // absent from both tables.
        replacements[it] ?: greek[it.lowercaseChar()] ?: when (it) {
          '\u03c2' -> " sigma "
          '\u2206' -> " delta "
          else -> null
        }
      }
      when {
        expanded != null -> output.append(expanded)
        // Table entries such as the no-break space are matched before this rule; tabs and newlines
        // each become one space.
        Character.isWhitespace(point) -> output.append(' ')
        // Control and format characters are dropped.
        Character.isISOControl(point) || category == Character.FORMAT.toInt() -> Unit
        character != null && character in ".,;:!?\u2014\u2026()\"'+-=%&/<>\u00d7\u2212" ->
          output.appendCodePoint(point)
        Character.isLetterOrDigit(point) ||
          Character.isWhitespace(point) ||
          category == Character.NON_SPACING_MARK.toInt() ||
          category == Character.COMBINING_SPACING_MARK.toInt() ||
          category == Character.ENCLOSING_MARK.toInt() -> output.appendCodePoint(point)
        else -> {
          // For '*', named "ASTERISK", this yields " asterisk "; anything but a-z and space
          // becomes a space before trimming.
          val spoken = Character.getName(point)
            ?.lowercase(Locale.US)
            ?.replace(Regex("[^a-z ]"), " ")
            ?.trim()
          // Unassigned code points have no name, so the raw code point is kept.
          if (spoken.isNullOrEmpty()) {
            output.appendCodePoint(point)
          } else {
            output.append(" $spoken ")
          }
        }
      }
    }
    return output.toString()
  }
}
