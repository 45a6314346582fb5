package expo.modules.readerengine

import android.content.Context
import java.io.File
import org.json.JSONObject

// Routes each passage to the voice that speaks it: French text to
// the French voice, everything else to the English one.
class PocketVoice(
  private val english: EnhancedVoice,
  private val french: EnhancedVoice,
) : EnhancedVoice {
  /**
   * By default, English is the LiteRT voice and French is the French voice built from the same
   * context.
   */
  constructor(context: Context) : this(PocketLiteRtVoice(context), PocketFrenchVoice(context))

  /**
   * Volatile because configurePronunciations may replace the map on a thread other than the one
   * choosing the voice; readers always see a whole map.
   */
  @Volatile
  private var rules: Map<String, String> = emptyMap()

  // The voice a document is prepared and warmed with follows its
  // dictionary. English stays the default.
  private fun current(): EnhancedVoice =
    if (SpeechLanguage.of(rules) == "fr") french else english

  // The voice a passage is spoken with, decided by the passage's own
  // language; a passage without a language uses the document's voice.
  private fun forPassage(language: String): EnhancedVoice =
    if (language.isEmpty()) current()
    else if (SpeechLanguage.base(language) == "fr") french
    else english

  // Availability belongs to the voice the passage is spoken with.
  fun availableFor(language: String): Boolean =
    if (SpeechLanguage.base(language) == "fr") french.available() else english.available()

  override fun warm() {
    current().warm()
  }

  override fun release() {
    // The French engine is released even when releasing the English one throws.
    try {
      english.release()
    } finally {
      french.release()
    }
  }

  // Both engines receive the same dictionary; the copy kept here
  // selects the document's voice.
  override fun configurePronunciations(rules: Map<String, String>) {
    // Kept as a copy, so later changes to the caller's map cannot switch the document's voice.
    this.rules = rules.toMap()
    english.configurePronunciations(rules)
    french.configurePronunciations(rules)
  }

  /**
   * Downloads and remove() act on the English model only. French is removed through removeFrench.
   */
  override fun download(): String = english.download()

  override fun download(attempt: DownloadAttempt): String = english.download(attempt)

  override fun cancelDownload() {
    english.cancelDownload()
    french.cancelDownload()
  }

  // An interrupted paragraph may have been synthesized with either
  // engine, so both must see the cut.
  override fun cancelSynthesis() {
    english.cancelSynthesis()
    french.cancelSynthesis()
  }

  override fun releaseIdle() {
    english.releaseIdle()
    french.releaseIdle()
  }

  /**
   * English status forms the top level, and the French status is nested under "french".
   */
  override fun status(): JSONObject = english.status().put("french", french.status())

  // Whether the model the document's voice uses is installed.
  fun installedForPlan(): Boolean =
    current().status().optBoolean("installed")

  override fun remove() {
    english.remove()
  }

  fun removeFrench() {
    french.remove()
  }

  /**
   * Unlike availableFor, this follows the document's dictionary rather than a passage's language.
   */
  override fun available(): Boolean = current().available()

  override fun eligible(): Boolean = current().eligible()

  override fun unsupportedLetter(): ((Int) -> Boolean)? = current().unsupportedLetter()

  // A passage is spoken when its language is unset, or when the voice
  // for its language (French or English) is available.
  override fun speaks(language: String): Boolean =
    if (language.isEmpty()) true
    else (SpeechLanguage.base(language) == "fr" && french.available()) ||
      (SpeechLanguage.english(language) && english.available())

  override fun profile(): JSONObject = english.profile()

  override fun compareKernel(): JSONObject = english.compareKernel()

  override fun resetTuning(): JSONObject = english.resetTuning()

  override fun estimatedGenerationSeconds(chars: Int): Double =
    current().estimatedGenerationSeconds(chars)

  override fun maxSpeed(): Double = current().maxSpeed()

  override fun cacheIdentity(): String = current().cacheIdentity()

  /**
   * Keyed by the engine that will speak the passage, so audio cached from one voice is not reused
   * for the other.
   */
  override fun cacheIdentity(language: String): String = forPassage(language).cacheIdentity(language)

  /**
   * Without a language, text always goes to the document's voice.
   */
  override fun synthesize(text: String, file: File): Int = current().synthesize(text, file)

  override fun synthesizeTimed(text: String, file: File): TimedSpeech = current().synthesizeTimed(text, file)

  override fun synthesizeTimed(text: String, file: File, language: String): TimedSpeech =
    forPassage(language).synthesizeTimed(text, file, language)

  override fun benchmark(): JSONObject = current().benchmark()
}
