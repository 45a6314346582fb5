// The device's speech engine, as the host supplies it: Robolectric's TextToSpeech writes no audio,
// so this engine connects, writes a WAV for each synthesis request (a soft tone, 50 ms a character), reports
// it through the utterance listener, and lists two installed voices.
package examples

import android.media.AudioFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@Implements(TextToSpeech::class)
class SystemVoiceShadow : ShadowTextToSpeech() {
  companion object {
    const val RATE = 22050

    /** The voices the engine lists, as a device with English and French voices would. */
    fun install() {
      addVoice(Voice("en-us-x-reader", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
      addVoice(Voice("fr-fr-x-reader", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
    }
  }

  /** The engine connects soon after it is created, as a device's engine does. */
  @Implementation
  override fun initTts(): Int {
    Handler(Looper.getMainLooper()).post { onInitListener.onInit(TextToSpeech.SUCCESS) }
    return TextToSpeech.SUCCESS
  }

  @Implementation
  override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String): Int {
    val frames = RATE / 20 * maxOf(1, text.length)
    val wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
    wav.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVE".toByteArray()).put("fmt ".toByteArray()).putInt(16)
      .putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(frames * 2)
    for (i in 0 until frames) wav.putShort((Math.sin(i * 2 * Math.PI * 220 / RATE) * 3000).toInt().toShort())
    file.writeBytes(wav.array())
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(frames * 1000 / RATE, 0))
    utteranceProgressListener?.apply {
      onBeginSynthesis(utteranceId, RATE, AudioFormat.ENCODING_PCM_16BIT, 1)
      onStart(utteranceId)
      onDone(utteranceId)
    }
    return TextToSpeech.SUCCESS
  }
}
