package expo.modules.readerengine

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Installs a voice's files where the voice reads them, as a finished download leaves them: every
 * asset the manifest lists, at its exact size, and the "verified" marker. The tests' small files are
 * padded in a way their format ignores (an ONNX doc string, trailing spaces or newlines, zeros).
 */
object NeuralVoiceFiles {
  fun resource(path: String): ByteArray =
    requireNotNull(NeuralVoiceFiles::class.java.getResourceAsStream("/neural/$path")) { path }.use { it.readBytes() }

  fun floats(values: FloatArray): ByteArray =
    ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach(::putFloat) }.array()

  fun install(context: Context, model: String, contents: Map<String, ByteArray>): File {
    val manifest = NeuralModelAssets.forModel(model)
    val dir = File(context.filesDir, "voices/$model").apply { mkdirs() }
    for (asset in manifest.assets) {
      val file = File(dir, asset.local)
      val bytes = contents[asset.local] ?: ByteArray(0)
      val extra = asset.bytes - bytes.size
      file.writeBytes(bytes)
      when {
        asset.local.endsWith(".onnx") -> {
          // ModelProto field 6 (doc_string) of zeros fills the rest.
          var header = 2
          while (1 + varint(extra - header).size != header) header = 1 + varint(extra - header).size
          file.appendBytes(byteArrayOf(0x32) + varint(extra - header))
        }
        asset.local.endsWith(".json") -> file.appendBytes(ByteArray(extra.toInt()) { ' '.code.toByte() })
        asset.local.endsWith(".tsv") -> file.appendBytes(ByteArray(extra.toInt()) { '\n'.code.toByte() })
      }
      RandomAccessFile(file, "rw").use { it.setLength(asset.bytes) }
    }
    File(dir, "verified").writeText(manifest.revision)
    return dir
  }

  /** A unigram vocabulary: words and letters with their leading space, letters and marks alone. */
  val vocabulary: List<Pair<String, Double>> =
    listOf("<unk>" to 0.0, "▁" to -3.0) + listOf("Hello", "world", "Bonjour", "le", "monde").map { "▁$it" to -1.0 } +
      (('a'..'z') + ('A'..'Z')).flatMap { listOf("▁$it" to -4.0, "$it" to -5.0) } + ".,!?;:'".map { "$it" to -2.0 }

  /** Supertonic's files around the tiny graphs: printable ASCII indexed by its code, a flat style. */
  fun supertonic(): Map<String, ByteArray> {
    val indexer = JSONArray((0 until 128).map { if (it in 32..126) it else -1 })
    val style = JSONObject()
      .put("style_ttl", JSONObject().put("dims", JSONArray(listOf(1, 50, 256))).put("data", JSONArray(List(50) { JSONArray(List(256) { 0.1 }) })))
      .put("style_dp", JSONObject().put("dims", JSONArray(listOf(1, 8, 16))).put("data", JSONArray(List(128) { 0.1 })))
    val config = JSONObject().put("ae", JSONObject().put("sample_rate", 44_100).put("base_chunk_size", 24))
      .put("ttl", JSONObject().put("chunk_compress_factor", 6).put("latent_dim", 24))
    return listOf("duration_predictor", "text_encoder", "vector_estimator", "vocoder").associate { "$it.onnx" to resource("supertonic/$it.onnx") } +
      mapOf("tts.json" to config, "unicode_indexer.json" to indexer, "style.json" to style).mapValues { it.value.toString().toByteArray() }
  }

  /** Pocket French's files around the tiny graphs: end of speech 8 runs after a 231-position voice prompt. */
  fun pocketFrench(): Map<String, ByteArray> {
    val manifest = JSONObject()
      .put("sample_rate", 24_000)
      .put("models", JSONObject().put("flow_lm_main", "flow_lm_main_int8.onnx").put("flow_lm_flow", "flow_lm_flow_int8.onnx").put("mimi_decoder", "mimi_decoder_int8.onnx"))
      .put("text_embeddings", JSONObject().put("dim", 1024).put("rows", 4001))
      .put("default_voice", "estelle")
      .put("voices", JSONObject().put("estelle", JSONObject().put("file", "voices/estelle.f16").put("offsets", JSONArray(listOf(231)))))
      .put("flow_layers", JSONArray(listOf(JSONObject().put("heads", 1).put("head_dim", 4096))))
      .put("tokenizer", "tokenizer.json").put("max_tokens_per_chunk", 50)
      .put("capitalize_first_letter", true).put("append_terminal_punctuation", true)
      .put("conditioning_dim", 1024).put("tokens_per_second", 3.0).put("gen_seconds_padding", 2.0).put("frame_rate", 12.5)
      .put("temperature", 0.7).put("min_frames_before_eos", 2).put("eos_threshold", 0.0)
      .put("mimi_states", JSONArray(listOf(JSONObject().put("key", "first").put("shape", JSONArray(listOf(1, 4))).put("dtype", "float32"))))
    val tokenizer = JSONObject().put("model", JSONObject().put("type", "Unigram").put("unk_id", 0)
      .put("vocab", JSONArray(vocabulary.map { JSONArray(listOf(it.first, it.second)) })))
    return listOf("flow_lm_main_int8", "flow_lm_flow_int8", "mimi_decoder_int8").associate { "$it.onnx" to resource("pocket-french/$it.onnx") } +
      mapOf("manifest.json" to manifest.toString().toByteArray(), "tokenizer.json" to tokenizer.toString().toByteArray())
  }

  /** Installs the tiny test voice of [model]: Supertonic's or Pocket French's. */
  fun install(context: Context, model: String): File =
    install(context, model, if (model == "pocket-onnx-fr-estelle") pocketFrench() else supertonic())

  /** Marks a voice's files as hashed, since the small test files cannot match the pinned SHA-256s. */
  fun trust(voice: Any) {
    for (name in listOf("english", "french")) {
      runCatching { voice.javaClass.getDeclaredField(name) }.getOrNull()?.let { trust(it.apply { isAccessible = true }.get(voice)) }
    }
    runCatching { voice.javaClass.getDeclaredField("verified") }.getOrNull()?.apply { isAccessible = true }?.setBoolean(voice, true)
  }

  private fun varint(value: Long): ByteArray {
    val out = ArrayList<Byte>()
    var rest = value
    do {
      val low = (rest and 0x7F).toInt()
      rest = rest ushr 7
      out.add((if (rest != 0L) low or 0x80 else low).toByte())
    } while (rest != 0L)
    return out.toByteArray()
  }
}
