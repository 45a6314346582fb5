package expo.modules.readerengine

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * An on-device neural voice: it downloads its model files, synthesizes text to a WAV file and
 * reports its status, benchmarks and tuning. Members with a body are what a voice that has nothing
 * of its own there does.
 */
interface EnhancedVoice {
  fun warm() {}

  fun release()

  fun releaseIdle() = release()

  fun configurePronunciations(rules: Map<String, String>) {}

  fun download(): String = download(DownloadAttempt())

  fun download(attempt: DownloadAttempt): String

  fun cancelDownload()

  fun cancelSynthesis()

  fun status(): JSONObject

  fun remove()

  fun available(): Boolean

  fun eligible(): Boolean

  /** Tells which code points this voice cannot read; null when it reads every letter. */
  fun unsupportedLetter(): ((Int) -> Boolean)? = null

  fun speaks(language: String): Boolean = SpeechLanguage.english(language)

  fun benchmark(): JSONObject

  /** Tries the voice's tuning candidates; a voice without any reports its one benchmark. */
  fun profile(): JSONObject =
    JSONObject().put("experimental", true).put("applied", false).put("candidates", JSONArray().put(benchmark()))

  /** Compares the voice's alternative inference kernels; a voice with one kernel has none to compare. */
  fun compareKernel(): JSONObject = JSONObject().put("supported", false)

  /** Forgets learned tuning and measures again; a voice without tuning only measures. */
  fun resetTuning(): JSONObject = benchmark()

  fun estimatedGenerationSeconds(chars: Int): Double

  fun maxSpeed(): Double

  fun cacheIdentity(): String

  fun cacheIdentity(language: String): String = cacheIdentity()

  /** Writes the speech of text to file as WAV and returns its sample rate. */
  fun synthesize(text: String, file: File): Int

  fun synthesizeTimed(text: String, file: File): TimedSpeech = TimedSpeech(synthesize(text, file), emptyList())

  fun synthesizeTimed(text: String, file: File, language: String): TimedSpeech = synthesizeTimed(text, file)
}
