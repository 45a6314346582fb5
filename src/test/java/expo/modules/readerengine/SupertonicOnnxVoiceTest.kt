/*
 * Checks the Supertonic neural voice end to end on small model files: the files are installed, the
 * voice is built, the files are marked trusted, and text is synthesized to a WAV file. One test
 * checks the sample rate, duration and size of the WAV. The other checks that a character with no
 * model index is refused before any file is written.
 */
package expo.modules.readerengine

import android.content.Context
import java.io.File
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
    NeuralVoiceFiles.install(context, model)
    // Every voice is marked trusted before it is returned, so both tests synthesize from trusted
    // files.
    return SupertonicOnnxVoice(context, model).also(NeuralVoiceFiles::trust)
  }

  @Test
  fun speaksTextAsAWav() {
    val wav = File(context.cacheDir, "supertonic.wav")
    // synthesize returns the sample rate of the WAV it wrote.
    assertEquals(44_100, voice().synthesize("Hello world", wav))
    // "<en>Hello world.</en>" is 21 characters; the tiny duration predictor gives 0.05 s each.
    assertEquals(1_050L, WavSilence.duration(wav))
    // The file is a 44-byte header plus 2 bytes per sample, and 1.05 s at 44_100 Hz is 46_305
    // samples.
    assertEquals(44 + 46_305 * 2L, wav.length())
  }

  @Test
  fun refusesALetterItsModelHasNoIndexFor() {
    val voice = voice()
    val wav = File(context.cacheDir, "refused.wav")
    val error = runCatching { voice.synthesize("Ωmega", wav) }.exceptionOrNull()
    assertTrue(error is IllegalArgumentException)
    assertEquals("Supertonic input is unsupported: unsupported character 'Ω'", error!!.message)
    // A refused input leaves no file behind.
    assertFalse(wav.exists())
    // unsupportedLetter returns a predicate over code points, and it flags 'é' as well as 'Ω'.
    val unsupported = voice.unsupportedLetter()!!
    assertTrue(unsupported('Ω'.code) && unsupported('é'.code))
    assertFalse(unsupported('a'.code))
  }
}
