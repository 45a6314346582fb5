package expo.modules.readerengine

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The parts of the Kokoro and Kitten voices that run without their phonemizer's data: reading
 * numbers, the generation estimate from a stored benchmark and the integer convolution converter.
 */
@RunWith(RobolectricTestRunner::class)
class EnglishOfflineVoicesTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  @Test
  fun readsACitationYearAfterAnEarlierParenthesis() {
    assertEquals(
      "Results (see above) were confirmed (Smith, twenty nineteen).",
      EnglishSpeechNumbers.expand("Results (see above) were confirmed (Smith, 2019)."),
    )
  }

  @Test
  fun kittenEstimatesFromTheBenchmarkItStored() {
    val voice = KittenOnnxVoice(context)
    // As benchmark() stores it: version 3, two threads and the speed prior as a Float.
    val benchmark = JSONObject().put("benchmarkVersion", 3).put("threads", 2).put("nativeSpeedPrior", KittenOnnxVoice.SPEED_PRIOR)
      .put("initMs", 1_000).put("worstChunkRealTimeFactor", 0.2)
    context.getSharedPreferences("kitten-onnx", Context.MODE_PRIVATE).edit().putString("benchmark", benchmark.toString()).commit()
    assertEquals(1.0 + 120 / 12.0 * 0.2 * 1.25, voice.estimatedGenerationSeconds(120), 1e-9)
  }

  @Test
  fun convertsAnIntegerConvolutionWithAZeroPointPerOutputChannel() {
    val source = File(context.cacheDir, "conv_integer.onnx").apply { writeBytes(NeuralVoiceFiles.resource("kokoro/conv_integer.onnx")) }
    val target = File(context.cacheDir, "conv_float.onnx")
    assertEquals(1, NeuralModelOptimizer.convert(source, target))
    val environment = OrtEnvironment.getEnvironment()
    environment.createSession(target.path).use { session ->
      val input = ByteBuffer.wrap(byteArrayOf(10, 12, 14, 11, 13))
      OnnxTensor.createTensor(environment, input, longArrayOf(1, 1, 5), OnnxJavaType.UINT8).use { x ->
        session.run(mapOf("x" to x)).use { result ->
          // x less its zero point 10 is 0 2 4 1 3; the weights less 1 and less -2 are 0 1 2 and 1 2 6.
          @Suppress("UNCHECKED_CAST")
          val y = (result[0].value as Array<Array<IntArray>>)[0]
          assertArrayEquals(intArrayOf(10, 6, 7), y[0])
          assertArrayEquals(intArrayOf(28, 16, 24), y[1])
        }
      }
    }
  }
}
