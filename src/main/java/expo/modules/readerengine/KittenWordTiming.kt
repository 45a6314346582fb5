/*
 * Maps per-token durations back onto the text as timings that each cover up to three words. Any
 * disagreement between inputs yields an empty list instead of an exception.
 */
package expo.modules.readerengine

object KittenWordTiming {
  const val VERSION = 2
  private val boundary = Regex("""[.!?:;]["')]*$""")

  fun align(text: String, ids: LongArray, durations: LongArray, samples: Int, phonemize: (String) -> String): List<SpeechTiming> {
    if (ids.size != durations.size || durations.any { it < 0 }) return emptyList()
    // The summed durations times 600 must equal the sample count exactly.
    if (durations.sum() * 600L != samples.toLong()) return emptyList()
    val words = Regex("""\S+""").findAll(text).toList()
    val separated = try {
      words.map { phonemize(it.value) }
    } catch (e: IllegalArgumentException) {
      return emptyList()
    }
    // Phonemizing word by word must reproduce the given ids exactly, or the offsets below would be
    // wrong.
    if (separated.isEmpty() || !KittenFrontend.idsFromKokoro(separated.joinToString(" ")).contentEquals(ids)) return emptyList()
    val starts = durations.scan(0L, Long::plus)
    // Word i starts at the size of the first i words' ids minus 1; for example, a first word "hi"
    // gives size 5, so the second word starts at index 4.
    val prefixes = separated.indices.map { if (it == 0) 1 else KittenFrontend.idsFromKokoro(separated.take(it).joinToString(" ")).size - 1 }
    return ArrayList<SpeechTiming>().apply {
      var first = 0
      while (first < words.size) {
        var last = first
        // A group grows by at most two words, stops at the last word, and ends early at a word
        // ending in `.!?:;` that may be followed by quotes or brackets.
        while (last < minOf(first + 2, words.size - 1) && !boundary.containsMatchIn(words[last].value)) last += 1
        // Each timing is the start char, the exclusive end char, and the start sample of the
        // group's first word.
        add(SpeechTiming(words[first].range.first, words[last].range.last + 1, (starts[prefixes[first]] * 600L).toInt()))
        first = last + 1
      }
    }
  }
}
