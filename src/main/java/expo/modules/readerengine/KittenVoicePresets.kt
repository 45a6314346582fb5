/*
 * Holds a fixed registry of three voices, each tying a model id, a display name, an archive key
 * and a preference name. Lookups throw `IllegalStateException` unless exactly one preset matches.
 */
package expo.modules.readerengine

import java.util.Locale

internal object KittenVoicePresets {
  data class Preset(
    val model: String,
    val name: String,
    val voiceKey: String,
    val preferenceName: String,
  ) {
    /**
     * Using `Locale.ROOT` keeps the name independent of the device locale.
     */
    val cacheName: String get() = name.lowercase(Locale.ROOT)
  }

  val bella =
    Preset(
      "kitten-nano-0.8-fp32-bella",
      "Bella",
      "expr-voice-2-f",
      "kitten-onnx",
    )

  val jasper =
    Preset(
      "kitten-nano-0.8-fp32-jasper",
      "Jasper",
      "expr-voice-2-m",
      "kitten-onnx-jasper",
    )

  val luna =
    Preset(
      "kitten-nano-0.8-fp32-luna",
      "Luna",
      "expr-voice-3-f",
      "kitten-onnx-luna",
    )

  val all = listOf(bella, jasper, luna)

  /**
   * `singleOrNull` also returns null on duplicates, so an ambiguous match fails the same way as a
   * missing one.
   */
  fun forModel(model: String): Preset =
    all.singleOrNull { it.model == model }
      ?: error("Unsupported Kitten voice model: $model")

  fun forVoiceKey(voiceKey: String): Preset =
    all.singleOrNull { it.voiceKey == voiceKey }
      ?: error("Unsupported Kitten voice preset: $voiceKey")
}
