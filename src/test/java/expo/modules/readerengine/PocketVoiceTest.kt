package expo.modules.readerengine

import android.content.Context
import com.google.ai.edge.litert.CompiledModel
import java.io.File
import kotlin.math.sin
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
    val tokenizer = NeuralVoiceFiles.vocabulary.joinToString("\n") { "${it.first}\t${it.second}" }.toByteArray()
    val voice = ByteArray(4).also { it[0] = 126 }
    NeuralVoiceFiles.install(context, "pocket-litert-alba", mapOf("pt_tokenizer.tsv" to tokenizer, "pt_voice_alba.bin" to voice))
    val wav = File(context.cacheDir, "pocket.wav")
    assertEquals(24_000, PocketVoice(context).also(NeuralVoiceFiles::trust).synthesize("hello world", wav))
    // End of speech at the tenth frame, kept with its five-frame tail: 14 frames of 1920 samples.
    assertEquals(44 + 14 * 1920 * 2L, wav.length())
  }

  @Test
  fun speaksAFrenchPassageWithTheFrenchVoice() {
    NeuralVoiceFiles.install(context, "pocket-onnx-fr-estelle")
    val wav = File(context.cacheDir, "pocket-fr.wav")
    val speech = PocketVoice(context).also(NeuralVoiceFiles::trust).synthesizeTimed("bonjour le monde", wav, "fr-CA")
    assertEquals(24_000, speech.sampleRate)
    // End of speech 8 runs after the voice prompt, with its five-frame tail: 12 latents of 32 samples.
    assertEquals(44 + 12 * 32 * 2L, wav.length())
  }
}
