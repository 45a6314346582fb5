/*
 * Picks and checks the neural voice the reader uses, builds the fixed list of voice descriptors,
 * and converts the choice to and from stored preferences. from() maps saved JSON to a selection
 * and falls back to defaults. The constructor rejects unknown models and bad speed priors.
 * preferences() writes back the keys that from() reads, and identity() combines the model and
 * prior into one string key.
 */
package expo.modules.readerengine

import org.json.JSONArray
import org.json.JSONObject

data class NeuralVoiceSelection(
  val model: String,
  val nativeSpeedPrior: Float?
) {
  init {
    // Only Kokoro, Supertonic and Kitten preset models and the Pocket Alba id pass this check;
    // anything else throws IllegalArgumentException.
    require(KokoroVoicePresets.find(model) != null ||
      SupertonicVoicePresets.find(model) != null ||
      KittenVoicePresets.all.any { it.model == model } ||
      model == "pocket-litert-alba")
    // Only Kitten voices take a native speed prior, and it must lie in 0.5..2.0.
    if (KittenVoicePresets.all.any { it.model == model }) {
      require(nativeSpeedPrior?.let { it.isFinite() && it in 0.5f..2.0f } == true)
    } else {
      require(nativeSpeedPrior == null)
    }
  }

  /**
   * This throws NoSuchElementException if no descriptor in the list has this model.
   */
  val descriptor: NeuralVoiceDescriptor
    get() = descriptors.first { it.model == model }

  /**
   * For example, a Kitten model with prior 1.5 gives "<model>|1.5", while a model with no prior
   * ends in "|fixed".
   */
  fun identity(): String = "$model|${nativeSpeedPrior ?: "fixed"}"

  fun preferences(): JSONObject = JSONObject().put("neuralModel", model).apply {
    nativeSpeedPrior?.let { put("neuralNativeSpeedPrior", it.toDouble()) }
  }

  companion object {
    const val KITTEN_DEFAULT_PRIOR = 1.5f
    /**
     * The order is Kokoro Heart, Kitten Bella, the other Kitten presets, Pocket Alba, the other
     * Kokoro presets, then every Supertonic preset; catalog() keeps this order.
     */
    val descriptors: List<NeuralVoiceDescriptor> = listOf(
      NeuralVoiceDescriptor("kokoro-82m-v1-quantized-en-heart", "Kokoro · Heart · English (US)", "en-US", "Heart", 92883356, false, false, 24000),
      NeuralVoiceDescriptor("kitten-nano-0.8-fp32-bella", "Kitten Nano · Bella · English (US) · Experimental", "en-US", "Bella", 60_045_997, true, true, 24000)
    ) +
      KittenVoicePresets.all.drop(1).map { preset ->
        NeuralVoiceDescriptor(preset.model, "Kitten Nano · ${preset.name} · English (US) · Experimental", "en-US", preset.name, 60_045_997, true, true, 24000)
      } +
      listOf(
        NeuralVoiceDescriptor(
          "pocket-litert-alba",
          "Pocket · Alba · English · Experimental",
          "en",
          "Alba",
          PocketVoiceAssets.manifest.bytes,
          true,
          false,
          24000,
          "CC-BY-4.0 (weights and Alba voice); MIT (pipeline)"
        )
      ) +
      KokoroVoicePresets.all.drop(1).map { preset ->
        NeuralVoiceDescriptor(preset.model, preset.label, "en-US", preset.name, 92883356, true, false, 24000)
      } +
      SupertonicVoicePresets.all.map { preset ->
        NeuralVoiceDescriptor(
          preset.model,
          preset.label,
          "en",
          preset.speaker,
          SupertonicVoicePresets.manifest(preset.model).bytes,
          true,
          false,
          44100,
          "BigScience Open RAIL-M (weights); MIT (pipeline code)"
        )
      }

    fun catalog(): JSONArray = JSONArray(descriptors.map(NeuralVoiceDescriptor::status))

    fun legacy(): NeuralVoiceSelection =
      NeuralVoiceSelection("kokoro-82m-v1-quantized-en-heart", null)

    fun from(preferences: JSONObject): NeuralVoiceSelection {
      val model = preferences.optString("neuralModel")
      if (
        model == "pocket-litert-alba" ||
        KokoroVoicePresets.find(model) != null ||
        SupertonicVoicePresets.find(model) != null
      ) return NeuralVoiceSelection(model, null)
      // A missing or empty neuralModel defaults to Pocket Alba, while an unknown non-empty model
      // falls through to legacy() below.
      if (model.isEmpty()) return NeuralVoiceSelection("pocket-litert-alba", null)
      if (KittenVoicePresets.all.any { it.model == model }) {
        val prior = preferences.optDouble("neuralNativeSpeedPrior", KITTEN_DEFAULT_PRIOR.toDouble())
        // A stored prior that is outside 0.5..2.0 or not finite, such as 3.0, is replaced by 1.5
        // rather than rejected, so the constructor check passes.
        val finite = prior.isFinite() && prior in 0.5..2.0
        return NeuralVoiceSelection(model, if (finite) prior.toFloat() else KITTEN_DEFAULT_PRIOR)
      }
      return legacy()
    }
  }
}
