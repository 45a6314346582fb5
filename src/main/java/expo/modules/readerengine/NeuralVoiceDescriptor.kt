/*
 * Describes one neural voice and turns it into the JSON status entry that the catalog publishes.
 * The entry adds fixed capability flags and, only for voices with native pace control, the allowed
 * speed-prior range.
 */
package expo.modules.readerengine

import org.json.JSONArray
import org.json.JSONObject

data class NeuralVoiceDescriptor(
  val model: String,
  val label: String,
  val language: String,
  val preset: String,
  val downloadBytes: Long,
  val experimental: Boolean,
  val nativePaceControl: Boolean,
  val sampleRate: Int,
  val license: String = "Apache-2.0; frontend Apache-2.0 and BSD-3-Clause"
) {
  /**
   * Every entry reports word timing off and paragraph navigation, whatever the voice.
   */
  fun status(): JSONObject = JSONObject()
    .put("supported", true)
    .put("model", model)
    .put("label", label)
    .put("language", language)
    .put("languages", JSONArray(SpeechLanguage.languages(model).toList()))
    .put("preset", preset)
    .put("downloadBytes", downloadBytes)
    .put("license", license)
    .put("experimental", experimental)
    .put("nativePaceControl", nativePaceControl)
    .put("sampleRate", sampleRate)
    .put("wordTiming", false)
    .put("navigation", "paragraph")
    .apply {
      if (nativePaceControl) {
        // These values are the Kitten default of 1.5 and the same 0.5..2.0 bounds that
        // NeuralVoiceSelection enforces.
        put("nativeSpeedPriorDefault", NeuralVoiceSelection.KITTEN_DEFAULT_PRIOR)
          .put("nativeSpeedPriorMin", 0.5)
          .put("nativeSpeedPriorMax", 2.0)
      }
    }
}
