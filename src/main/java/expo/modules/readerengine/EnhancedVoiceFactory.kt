/*
 * Picks the speech engine for a voice selection by its model string. The checks run in a fixed
 * order: the exact Pocket model first, then Supertonic and Kitten presets, and any other model
 * goes to Kokoro.
 */
package expo.modules.readerengine

import android.content.Context

import org.json.JSONObject

internal object EnhancedVoiceFactory {
  fun create(context: Context, selection: NeuralVoiceSelection): EnhancedVoice? =
    when {
      selection.model == "pocket-litert-alba" -> PocketVoice(context)
      selection.model in SupertonicVoicePresets.all.map { it.model } ->
        SupertonicOnnxVoice(context, selection.model)
      selection.model in KittenVoicePresets.all.map { it.model } -> KittenOnnxVoice(
        context,
        requireNotNull(selection.nativeSpeedPrior).toFloat(),
        4,
        selection.model,
      )
      else -> KokoroOnnxVoice(context, selection.model)
    }

  fun create(context: Context, preferences: JSONObject): EnhancedVoice? =
    create(context, NeuralVoiceSelection.from(preferences))

  fun create(context: Context): EnhancedVoice? =
    create(context, NeuralVoiceSelection.legacy())
}
