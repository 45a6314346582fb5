package expo.modules.readerengine

import android.content.Context
import com.google.ai.edge.litert.CompiledModel
import java.io.File
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * J20: the Pocket voice speaks English through PocketPipeline (LiteRT stand-in kernels) and French
 * passages through PocketFrenchPipeline (tiny ONNX graphs).
 */
@RunWith(RobolectricTestRunner::class)
class PocketVoiceTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  /** A unigram vocabulary: words and letters with their leading space, letters and marks alone. */
  private val vocabulary: List<Pair<String, Double>> =
    listOf("<unk>" to 0.0, "▁" to -3.0) + listOf("Hello", "world", "Bonjour", "le", "monde").map { "▁$it" to -1.0 } +
      (('a'..'z') + ('A'..'Z')).flatMap { listOf("▁$it" to -4.0, "$it" to -5.0) } + ".,!?;:'".map { "$it" to -2.0 }

  @Test
  fun speaksEnglishThroughTheLiteRtPipeline() {
    // The fused LM reports end of speech once 138 positions are filled (a 126-position voice prompt).
    CompiledModel.kernels["pt_flowlm_fused_fp16.tflite"] = CompiledModel.Kernel(7, 1) { inputs ->
      val position = (0 until PocketPipeline.PMAX).count { inputs[3][it] == 0f }
      listOf(FloatArray(1 + 32 + 2 * 96 * 64).also { out ->
        out[0] = if (position >= 138) 0f else -10f
        for (k in 0 until 32) out[1 + k] = inputs[6][k] + 0.1f
      })
    }
    CompiledModel.kernels["pt_mimi_dec_tx_fp16.tflite"] = CompiledModel.Kernel(1, 1) { listOf(FloatArray(512 * 1024) { 0.01f }) }
    CompiledModel.kernels["pt_mimi_deconly_fp16.tflite"] = CompiledModel.Kernel(1, 1) { listOf(FloatArray(256 * 1920) { sin(it * 0.01f) * 0.2f }) }
    val tokenizer = vocabulary.joinToString("\n") { "${it.first}\t${it.second}" }.toByteArray()
    val voice = ByteArray(4).also { it[0] = 126 }
    NeuralVoiceFiles.install(context, "pocket-litert-alba", mapOf("pt_tokenizer.tsv" to tokenizer, "pt_voice_alba.bin" to voice))
    val wav = File(context.cacheDir, "pocket.wav")
    assertEquals(24_000, PocketVoice(context).also(NeuralVoiceFiles::trust).synthesize("hello world", wav))
    // End of speech at the tenth frame, kept with its five-frame tail: 14 frames of 1920 samples.
    assertEquals(44 + 14 * 1920 * 2L, wav.length())
  }

  @Test
  fun speaksAFrenchPassageWithTheFrenchVoice() {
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
    val files = listOf("flow_lm_main_int8", "flow_lm_flow_int8", "mimi_decoder_int8").associate { "$it.onnx" to NeuralVoiceFiles.resource("pocket-french/$it.onnx") } +
      mapOf("manifest.json" to manifest.toString().toByteArray(), "tokenizer.json" to tokenizer.toString().toByteArray())
    NeuralVoiceFiles.install(context, "pocket-onnx-fr-estelle", files)
    val wav = File(context.cacheDir, "pocket-fr.wav")
    val speech = PocketVoice(context).also(NeuralVoiceFiles::trust).synthesizeTimed("bonjour le monde", wav, "fr-CA")
    assertEquals(24_000, speech.sampleRate)
    // End of speech 8 runs after the voice prompt, with its five-frame tail: 12 latents of 32 samples.
    assertEquals(44 + 12 * 32 * 2L, wav.length())
  }
}
