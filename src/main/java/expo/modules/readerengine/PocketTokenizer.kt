package expo.modules.readerengine

import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

/**
 * SentencePiece unigram tokenizer of the Pocket voices. A space is the piece marker "▁" and the text
 * starts with one; encoding picks the segmentation with the highest summed piece score. A character no
 * piece covers becomes its UTF-8 byte pieces ("<0xE2>") when the vocabulary has them, else the
 * unknown piece.
 */
class PocketTokenizer private constructor(vocabulary: List<Pair<String, Float>>, private val unknown: Int) {
  /** Reads pt_tokenizer.tsv: one "piece<TAB>score" line per id, in id order. */
  constructor(file: File) : this(
    file.readLines().filter { it.isNotEmpty() }.map { it.substringBeforeLast('\t') to it.substringAfterLast('\t').toFloat() },
    0,
  )

  private val pieces = vocabulary.map { it.first }
  private val scores = vocabulary.map { it.second }
  private val ids = HashMap<String, Int>().also { map -> pieces.forEachIndexed { id, piece -> map.putIfAbsent(piece, id) } }
  private val longest = pieces.maxOfOrNull { it.length } ?: 1
  private val bytePiece = Regex("<0x([0-9A-Fa-f]{2})>")

  fun encode(text: String): IntArray {
    val normalized = "▁" + text.replace(' ', '▁')
    val best = DoubleArray(normalized.length + 1) { Double.NEGATIVE_INFINITY }.also { it[0] = 0.0 }
    val from = IntArray(normalized.length + 1)
    for (end in 1..normalized.length) {
      for (start in maxOf(0, end - longest) until end) {
        if (best[start] == Double.NEGATIVE_INFINITY) continue
        val id = ids[normalized.substring(start, end)] ?: continue
        val score = best[start] + scores[id]
        if (score > best[end]) { best[end] = score; from[end] = start }
      }
      // A character without a piece is kept whole, scored below every piece.
      if (best[end] == Double.NEGATIVE_INFINITY && best[end - 1] > Double.NEGATIVE_INFINITY) {
        best[end] = best[end - 1] - 100.0
        from[end] = end - 1
      }
    }
    val result = ArrayList<Int>()
    var end = normalized.length
    while (end > 0) {
      val start = from[end]
      val piece = normalized.substring(start, end)
      val id = ids[piece]
      if (id != null) result.add(id) else result.addAll(
        piece.toByteArray(Charsets.UTF_8).map { ids["<0x%02X>".format(it.toInt() and 0xFF)] ?: unknown }.asReversed(),
      )
      end = start
    }
    return result.asReversed().toIntArray()
  }

  fun decode(ids: List<Int>): String {
    val bytes = ByteArrayOutputStream()
    for (id in ids) {
      val piece = pieces.getOrNull(id) ?: continue
      val byte = bytePiece.matchEntire(piece)
      if (byte != null) bytes.write(byte.groupValues[1].toInt(16)) else bytes.write(piece.replace('▁', ' ').toByteArray(Charsets.UTF_8))
    }
    return bytes.toString(Charsets.UTF_8.name()).removePrefix(" ")
  }

  companion object {
    /** Reads a Hugging Face tokenizer.json whose model is a Unigram vocabulary of [piece, score] pairs. */
    fun fromHuggingFace(file: File): PocketTokenizer {
      val model = JSONObject(file.readText()).getJSONObject("model")
      require(model.getString("type") == "Unigram") { "Unsupported Pocket tokenizer model." }
      val vocabulary = model.getJSONArray("vocab")
      return PocketTokenizer(
        List(vocabulary.length()) { vocabulary.getJSONArray(it).let { entry -> entry.getString(0) to entry.getDouble(1).toFloat() } },
        model.optInt("unk_id", 0),
      )
    }
  }
}
