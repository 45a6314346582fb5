package expo.modules.readerengine

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J20: the Supertonic voice speaks text through SupertonicPipeline on tiny ONNX graphs. */
@RunWith(RobolectricTestRunner::class)
class SupertonicOnnxVoiceTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val model = "supertonic-2-m1"

  private fun voice(): SupertonicOnnxVoice {
    // Printable ASCII is indexed by its code; everything else has no index.
    val indexer = JSONArray((0 until 128).map { if (it in 32..126) it else -1 })
    val style = JSONObject()
      .put("style_ttl", JSONObject().put("dims", JSONArray(listOf(1, 50, 256))).put("data", JSONArray(List(50) { JSONArray(List(256) { 0.1 }) })))
      .put("style_dp", JSONObject().put("dims", JSONArray(listOf(1, 8, 16))).put("data", JSONArray(List(128) { 0.1 })))
    val config = JSONObject().put("ae", JSONObject().put("sample_rate", 44_100).put("base_chunk_size", 24))
      .put("ttl", JSONObject().put("chunk_compress_factor", 6).put("latent_dim", 24))
    val files = listOf("duration_predictor", "text_encoder", "vector_estimator", "vocoder")
      .associate { "$it.onnx" to NeuralVoiceFiles.resource("supertonic/$it.onnx") } +
      mapOf("tts.json" to config, "unicode_indexer.json" to indexer, "style.json" to style).mapValues { it.value.toString().toByteArray() }
    NeuralVoiceFiles.install(context, model, files)
    return SupertonicOnnxVoice(context, model).also(NeuralVoiceFiles::trust)
  }

  @Test
  fun speaksTextAsAWav() {
    val wav = File(context.cacheDir, "supertonic.wav")
    assertEquals(44_100, voice().synthesize("Hello world", wav))
    // "<en>Hello world.</en>" is 21 characters; the tiny duration predictor gives 0.05 s each.
    assertEquals(1_050L, WavSilence.duration(wav))
    assertEquals(44 + 46_305 * 2L, wav.length())
  }

  @Test
  fun refusesALetterItsModelHasNoIndexFor() {
    val voice = voice()
    val wav = File(context.cacheDir, "refused.wav")
    val error = runCatching { voice.synthesize("Ωmega", wav) }.exceptionOrNull()
    assertTrue(error is IllegalArgumentException)
    assertEquals("Supertonic input is unsupported: unsupported character 'Ω'", error!!.message)
    assertFalse(wav.exists())
    val unsupported = voice.unsupportedLetter()!!
    assertTrue(unsupported('Ω'.code) && unsupported('é'.code))
    assertFalse(unsupported('a'.code))
  }
}
