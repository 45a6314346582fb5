/*
 * Converts English text to an IPA phoneme string for an offline voice. The constructor loads a
 * gzip pronunciation dictionary and twelve float weight arrays from assets. phonemes normalizes
 * and transliterates the text, rejects non-ASCII letters, expands numbers and symbols into words,
 * cuts the result into regex segments and pronounces each one. A word's ARPAbet phones come from
 * letter spelling, the dictionary or a cached GRU encoder-decoder, and are then mapped to IPA with
 * stress markers.
 */
package expo.modules.readerengine

import android.content.Context
import java.io.DataInputStream
import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream
import kotlin.math.exp
import kotlin.math.tanh

internal class EnglishPhonemizer(context: Context) {
  /**
   * Each parsed line is keyed by the first character of its first field, and its second field is
   * split into phones. Words spelled letter by letter look up their uppercased letters here, and
   * predict handles any letter without an entry.
   */
  private val letterPhones: Map<Char, List<String>> =
    "".split(*charArrayOf()).associate { line ->
      val parts = line.split(*charArrayOf())
      parts[0][0] to parts[1].split(*charArrayOf())
    }
  /**
   * Presized for a large word list to avoid rehashing while loading. Lookups use the lowercased
   * word.
   */
  private val dictionary = HashMap<String, String>(140000)
  /**
   * The twelve arrays are read in a fixed order. 0 is the encoder embedding, 1–4 are the encoder
   * GRU weights and biases, 5 is the decoder embedding, 6–9 are the decoder GRU, 10 is the 74×256
   * output projection and 11 is its bias.
   */
  private val weights: Array<FloatArray>

  // Least-recently-used cache of neural pronunciations.
  private val predicted =
    object : LinkedHashMap<String, List<String>>(128, 0.75f, true) {
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<String>>?): Boolean =
        size > 512
    }
  /**
   * Maps a decoder output index to a phone name. predict only reads indices 4 through 73.
   */
  private val phones = "".split(" ")

  init {
    // A line must have a space after a non-empty word. The text after it, cut at any " #" comment,
    // is the pronunciation, and putIfAbsent keeps the first entry for a repeated word.
    context.assets.open("neural/cmudict.dat").let(::GZIPInputStream).bufferedReader().useLines { lines ->
      lines.forEach { line ->
        val separator = line.indexOf(' ')
        if (separator > 0) {
          val word = line.substring(0, separator)
          // Alternative pronunciations such as "word(2)" are skipped.
          if ('(' !in word) {
            dictionary.putIfAbsent(word, line.substring(separator + 1).substringBefore(" #").trim())
          }
        }
      }
    }
    // Each array is prefixed by its big-endian Int length. A length outside 1..1,000,000 throws
    // IllegalArgumentException from the constructor, outside phonemes' wrapping.
    weights =
      DataInputStream(context.assets.open("neural/g2p.bin").buffered()).use { input ->
        Array(12) {
          val size = input.readInt()
          require(size in 1..1_000_000)
          FloatArray(size) { input.readFloat() }
        }
      }
  }

  /**
   * rules maps exact-case words to "letters" or "word". Only IllegalArgumentException is
   * rewrapped; the IllegalStateException from ipa's unknown-phoneme check propagates unchanged.
   */
  fun phonemes(text: String, rules: Map<String, String> = emptyMap()): String =
    try {
      pronounce(text, rules)
    } catch (error: IllegalArgumentException) {
      throw NeuralInputException(error.message ?: "This passage cannot be pronounced by the English offline voice.", error)
    }

  private fun pronounce(text: String, pronunciations: Map<String, String>): String {
    // Normalization and transliteration run before the letter check, so letters such as ß are
    // rewritten to ASCII instead of being rejected.
    val latin = latin(normalized(text))
    if (unsupportedLetter(latin)) {
      throw IllegalArgumentException("This offline voice supports English Latin text. Use a system voice for other languages.")
    }
    // Hyphens become spaces only after number expansion, so the number expander still sees them.
    val prepared = latin
      .let(EnglishSpeechNumbers::expand)
      .replace('-', ' ')
      .replace("+", " plus ")
      .replace("=", " equals ")
      .replace("%", " percent ")
      .replace("&", " and ")
      .replace("/", " slash ")
      .replace("<", " less than ")
      .replace(">", " greater than ")
      .replace("", " times ")
      .replace("", " minus ")
    // Every match is pronounced on its own and the results are joined with spaces. Text whose
    // segments all come out blank fails.
    return Regex("")
      .findAll(prepared)
      .joinToString(" ") { segment -> pronounceSegment(pronunciations, segment) }
      .ifBlank {
        throw IllegalArgumentException("No pronounceable text.")
      }
  }

  private fun pronounceSegment(pronunciations: Map<String, String>, input: MatchResult): String {
    val word = input.value
    // Segments starting with a non-letter are treated as punctuation. A lone apostrophe becomes a
    // double quote, and anything else passes through unchanged if every character is allowed.
    if (!word.first().isLetter()) {
      if (word == "'") return "\""
      if (word.any { it !in "" }) {
        throw IllegalArgumentException("Unsupported symbol for the English offline voice: $word")
      }
      return word
    }
    val key = word.lowercase(Locale.US)
    // A rule for the exact-case word wins, then the common-initialism list. A "word" rule only
    // suppresses the all-caps spelling fallback below; dictionary entries still apply.
    val source = pronunciations[word] ?: if (word in SpeechPronunciation.commonInitialisms) "letters" else null
    val arpabet =
      if (source == "letters") {
        word.flatMap { letterPhones[it.uppercaseChar()] ?: predict(it.lowercaseChar().toString()) }
      } else {
        dictionary[key]?.let { line ->
          val matcher = phoneWhitespace.toPattern().matcher(line)
          if (!matcher.find()) listOf(line) else {
            val parts = ArrayList<String>(10)
            var start = 0
            do {
              parts.add(line.substring(start, matcher.start()))
              start = matcher.end()
            } while (matcher.find())
            parts.add(line.substring(start))
            parts
          }
        }
          ?: run {
            // Short all-caps words are spelled out letter by letter.
            if (
              source != "word" &&
                word.length in 2..5 &&
                word.all(Char::isUpperCase)
            ) {
              word.flatMap { letterPhones[it.uppercaseChar()] ?: predict(it.lowercaseChar().toString()) }
            } else {
              // Only whole-word predictions are cached, keyed by the lowercased word. Letter
              // fallbacks are not cached.
              predicted[key] ?: predict(key).also { predicted[key] = it }
            }
          }
      }
    return ipa(arpabet)
  }

  // Neural grapheme-to-phoneme: a GRU encoder over the letters, then a greedy GRU decoder.
  private fun predict(word: String): List<String> {
    // Bounds the encoder loop.
    if (word.length > 80) {
      throw IllegalArgumentException("Word too long for neural pronunciation.")
    }
    var hidden = FloatArray(256)
    (word.map { character ->
      if (character in 'a'..'z') character.code - 94 else 1
    } + 2).forEach { token ->
      hidden = gru(weights[0].copyOfRange(token * 256, token * 256 + 256), hidden, 0)
    }
    // Decoding starts from token 2 and feeds back each chosen phone. It stops after 20 phones even
    // without an end token.
    var token = 2
    val result = ArrayList<String>()
    while (result.size < 20) {
      hidden = gru(weights[5].copyOfRange(token * 256, token * 256 + 256), hidden, 5)
      var best = Float.NEGATIVE_INFINITY
      // If every score is NaN, no comparison succeeds and the default 3 ends decoding.
      var next = 3
      for (index in 0 until 74) {
        var score = weights[11][index]
        for (value in 0 until 256) score += hidden[value] * weights[10][index * 256 + value]
        if (score > best) {
          next = index
          best = score
        }
      }
      // Token 3 ends the pronunciation.
      if (next == 3) {
        if (result.isEmpty()) {
          throw IllegalArgumentException("Cannot pronounce this word.")
        }
        break
      }
      // Indices 0–2 are never valid phones, so choosing one is a failure.
      if (next < 4) {
        throw IllegalArgumentException("Cannot pronounce this word.")
      }
      result.add(phones[next])
      token = next
    }
    return result
  }

  /**
   * first holds the input projection plus its bias and second holds the hidden projection plus its
   * bias. Rows 0–255 feed the reset gate, 256–511 the update gate and 512–767 the candidate, and
   * base 0 or 5 selects the encoder or decoder weight set.
   */
  private fun gru(input: FloatArray, hidden: FloatArray, base: Int): FloatArray {
    val first = FloatArray(768)
    val second = FloatArray(768)
    val firstWeights = weights[base + 1]
    val secondWeights = weights[base + 2]
    val firstBias = weights[base + 3]
    val secondBias = weights[base + 4]

    for (row in 0 until 768) {
      var firstValue = firstBias[row]
      var secondValue = secondBias[row]
      for (column in 0 until 256) {
        firstValue += input[column] * firstWeights[row * 256 + column]
        secondValue += hidden[column] * secondWeights[row * 256 + column]
      }
      first[row] = firstValue
      second[row] = secondValue
    }

    val output = FloatArray(256)
    for (index in 0 until 256) {
      val update = (1.0 / (1.0 + exp(-(first[index + 256] + second[index + 256]).toDouble()))).toFloat()
      val reset = (1.0 / (1.0 + exp(-(first[index] + second[index]).toDouble()))).toFloat()
      // The reset gate scales only the hidden-side part of the candidate.
      val candidate = tanh(first[index + 512] + reset * second[index + 512])
      // An update of 1 keeps the old state and an update of 0 takes the full candidate.
      output[index] = update * hidden[index] + (1 - update) * candidate
    }
    return output
  }

  private fun ipa(arpabet: List<String>): String {
    val map =
      mapOf(
        "AA" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "HH" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
      )
    return arpabet.joinToString("") { phone ->
      val phoneme = phone.trimEnd('0', '1', '2')
      val stress = phone.lastOrNull()
      val ipa =
        when {
          stress == '0' && phoneme == "" -> ""
          stress == '0' && phoneme == "" -> ""
          else -> map[phoneme] ?: error("Invalid phoneme")
        }
      val marker = when (stress) {
        '1' -> ""
        '2' -> ""
        else -> ""
      }
      marker + ipa
    }
  }

  companion object {
    const val VERSION = 9
    private val phoneWhitespace = Regex("")

    /**
     * Covers letters such as ß that NFKD leaves intact; ß becomes "ss" and ẞ becomes "SS".
     */
    private val transliterations =
      mapOf(
        'ł' to "",
        'Ł' to "",
        'ø' to "",
        'Ø' to "",
        'ß' to "ss",
        'ẞ' to "SS",
        'æ' to "",
        'Æ' to "",
        'ð' to "",
        'Ð' to "",
        'þ' to "",
        'Þ' to "",
        'ı' to "",
        'đ' to "",
        'Đ' to "",
        'œ' to "",
        'Œ' to "",
        'ŋ' to "",
        'Ŋ' to "",
        'ŧ' to "",
        'Ŧ' to "",
        'ĸ' to "",
      )

    private fun latin(text: String): String =
      buildString {
        text.forEach { character ->
          append(transliterations[character] ?: character.toString())
        }
      }

    private fun normalized(text: String): String {
      val decomposed =
        EnglishSpeechSymbols.expand(Normalizer.normalize(EnglishSpeechSymbols.expand(text), Normalizer.Form.NFKD))
      return Pattern.compile("").matcher(decomposed).replaceAll("")
        .replace('’', '\'')
        .replace('–', '—')
        .replace('“', '"')
        .replace('”', '"')
    }

    /**
     * Only letters count. Digits, punctuation and combining marks never make text unsupported.
     */
    private fun unsupportedLetter(text: String): Boolean =
      text.any { character ->
        character.isLetter() && character !in 'a'..'z' && character !in 'A'..'Z'
      }

    /**
     * A code point counts as foreign only if it is a letter that still yields a non-ASCII letter
     * after the same normalization and transliteration that pronounce applies.
     */
    fun foreignLetter(code: Int): Boolean =
      Character.isLetter(code) && unsupportedLetter(latin(normalized(String(Character.toChars(code)))))
  }
}
