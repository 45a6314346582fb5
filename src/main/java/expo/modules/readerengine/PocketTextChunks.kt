package expo.modules.readerengine

/** Cuts text that is over a token budget into pieces at word boundaries. */
object PocketTextChunks {
  /**
   * Returns [text] whole when [count] finds it within [maxTokens]; otherwise runs of whole words, each
   * grown while it stays within the budget. A single word over the budget stays one piece.
   */
  fun split(text: String, maxTokens: Int, count: (String) -> Int): List<String> {
    if (count(text) <= maxTokens) return listOf(text)
    val pieces = ArrayList<String>()
    var current = ""
    for (word in text.trim().split(Regex("\\s+"))) {
      val grown = if (current.isEmpty()) word else "$current $word"
      if (current.isNotEmpty() && count(grown) > maxTokens) {
        pieces += current
        current = word
      } else {
        current = grown
      }
    }
    if (current.isNotEmpty()) pieces += current
    return pieces
  }
}
