/*
 * Splits text into windows of model token ids. `windows` checks the input and calls
 * `splitWindows`, which phonemizes each piece and bisects it recursively until its text fits
 * `MAX_TEXT_CHARS` and its ids fit `MAX_TOKENS`. `idsFromKokoro` rewrites alias phonemes,
 * tokenizes them, and maps every character to its index in `SYMBOLS`. `styleRow` is separate and
 * picks a row index from the text's length.
 */
package expo.modules.readerengine

object KittenFrontend {
  data class Window(val text: String, val ids: LongArray)

  private const val SYMBOLS =
    "\$;:,.!?¡¿—…\"«»\"\" " +
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
      "abcdefghijklmnopqrstuvwxyz" +
      "ɑɐɒæɓʙβɔɕçɗɖðʤəɘɚɛɜɝɞɟʄɡɠɢʛɦɧħɥʜɨɪʝɭɬɫɮʟɱɯɰŋɳɲɴøɵɸθœɶʘɹɺɾɻʀʁɽʂʃʈʧʉʊʋⱱʌɣɤʍχʎʏʑʐʒʔʡʕʢǀǁǂǃˈˌːˑʼʴʰʱʲʷˠˤ˞↓↑→↗↘'̩'ᵻ"
  private val vocabulary = SYMBOLS.withIndex().associate { it.value to it.index.toLong() }
  /**
   * A token is either a run of letters, digits or underscores, or one other non-space character,
   * so whitespace never becomes a token.
   */
  private val tokenize = Regex("[\\p{L}\\p{N}_]+|[^\\p{L}\\p{N}_\\s]", RegexOption.UNIX_LINES)

  private fun splitWindows(
    text: String,
    phonemize: (String) -> String,
    output: MutableList<Window>,
  ) {
    val value = text.trim()
    val ids =
      if (value.length <= MAX_TEXT_CHARS) {
        idsFromKokoro(phonemize(value))
      } else {
        null
      }
    if (ids != null && ids.size <= MAX_TOKENS) {
      output += Window(value, ids)
      return
    }
    // A 900-char text is cut at or before 600, while a 400-char text whose ids exceed 500 is cut
    // near 200.
    val hardLimit = if (value.length > MAX_TEXT_CHARS) MAX_TEXT_CHARS else value.length / 2
    val boundary =
      SpeechSpans.boundaries(value)
        .lastOrNull { it <= hardLimit && it < value.length }
    val comma =
      Regex("[,;:]\\s+")
        .findAll(value)
        .map { it.range.first + 1 }
        .lastOrNull { it <= hardLimit }
    // This takes the last space at or before `hardLimit`, and otherwise the first one after it.
    val space = value.lastIndexOf(' ', hardLimit).takeIf { it > 0 } ?: value.indexOf(' ', hardLimit)
    // A sentence boundary wins over a comma, semicolon or colon, which wins over a space; for
    // punctuation the split lands on the following whitespace.
    val split = boundary ?: comma ?: space
    // The character at `split` is dropped, so each side must keep at least one character; a piece
    // with no usable break throws.
    require(split > 0 && split < value.length - 1) { "Kitten pronunciation span too long." }
    // The left half is emitted first, so windows stay in text order; each half is trimmed again on
    // recursion.
    splitWindows(value.substring(0, split), phonemize, output)
    splitWindows(value.substring(split + 1), phonemize, output)
  }

  fun windows(text: String, phonemize: (String) -> String): List<Window> {
    require(text.isNotBlank()) { "No pronounceable Kitten text." }
    require(text.length <= 20000) { "Kitten text chunk is too long." }
    val output = mutableListOf<Window>()
    splitWindows(text, phonemize, output)
    return output
  }

  fun idsFromKokoro(phonemes: String): LongArray {
    // Single-letter diphthong and affricate aliases become two symbols, and parentheses become
    // commas.
    val renderable = phonemes.map {
      when (it) {
        'A' -> "eɪ"
        'I' -> "aɪ"
        'O' -> "oʊ"
        'W' -> "aʊ"
        'Y' -> "ɔɪ"
        'ʤ' -> "dʒ"
        'ʧ' -> "tʃ"
        ')' -> ","
        '(' -> ","
        else -> "$it"
      }
    }.joinToString("")
    require(renderable.none { it in 'A'..'Z' || it in "AIOWY" }) { "Unexpected neural pronunciation alias." }
    // Kitten's ids index the phoneme tokens joined by single spaces.
    val words = tokenize.findAll(renderable).joinToString(" ") { it.value }
    require(words.isNotBlank()) { "No pronounceable Kitten text." }
    // The joining spaces are looked up too, so "hi ," gives four ids.
    val ids = words.map {
      vocabulary[it] ?: throw IllegalArgumentException("Unsupported Kitten phoneme.")
    }.toLongArray()
    // The result is a leading 0, then the symbol ids, then 10 and 0, so its length is the
    // character count plus 3.
    return longArrayOf(0) + ids + longArrayOf(10, 0)
  }

  /**
   * Code points are counted, so a surrogate pair counts once; with 400 rows, 1000 code points give
   * row 399.
   */
  fun styleRow(text: String, rows: Int): Int {
    require(rows > 0)
    // One row per code point, clamped to the last row.
    return minOf(text.codePointCount(0, text.length), rows - 1)
  }

  const val MAX_TOKENS = 500
  const val MAX_TEXT_CHARS = 600
  const val VERSION = 2
}
