/*
 * Catalogues the selectable neural voices and turns a model id into a download manifest that lists
 * each asset's remote path, local file name, byte size and SHA-256. The manifest function looks up
 * the preset through find and then builds one of two layouts. Version-2 presets get every asset
 * under one base URL pinned to REVISION. Version-3 presets are handed to v3Manifest, which mixes
 * quantized model files and source config files from two revisions. Both layouts save the
 * speaker's style file as style.json and the model files under the same local names, so the engine
 * sees the same files whichever version is chosen.
 */
package expo.modules.readerengine

object SupertonicVoicePresets {
    /**
     * Pins the version-2 repository commit; it is both the manifest revision and part of its base
     * URL.
     */
    const val REVISION = "7edbcd0bba8cd579100a353a9e0b2b49cad7c875"
    /**
     * Serves as the version-3 manifest revision and pins the four int8 model file paths.
     */
    const val V3_QUANT_REVISION = "cca5a0e6c96e1d2c720986bf7e75fcc81dee3ae4"
    /**
     * Pins only the version-3 config, license and voice style paths.
     */
    const val V3_SOURCE_REVISION = "aafc6e32416a594460b32413efc49d7fe4ce6d46"
    const val LICENSE = "BigScience Open RAIL-M (weights); MIT (pipeline code)"

    /**
     * bytes and sha256 describe this speaker's voice style file and become the style.json asset.
     * Only version 3 selects the version-3 layout and label; any other value takes the version-2
     * path.
     */
    data class Preset(val model: String, val speaker: String, val bytes: Long, val sha256: String, val version: Int = 2) {
        val label: String
            get() = when {
                // Known version-3 codes map to descriptions, and unknown codes are shown raw. For
                // version 2, any speaker not starting with "M" is labelled Female. For example,
                // the "M3" preset yields "Supertonic 3 · Authoritative male · 31 languages ·
                // Experimental".
                version == 3 -> "Supertonic 3 · ${when (speaker) { "M1" -> "Upbeat male"; "M3" -> "Authoritative male"; "F1" -> "Calm female"; "F3" -> "Announcer female"; else -> speaker }} · 31 languages · Experimental"
                else -> "Supertonic 2 · ${if (speaker.startsWith("M")) "Male" else "Female"} · English, Korean, Spanish, Portuguese, French · Experimental"
            }
    }

    /**
     * find returns the first match, so model ids here must stay unique.
     */
    val all = listOf(
        Preset("supertonic-2-m1", "M1", 420_510, "a04c823cbda6dd1c7de131ec68fea83bbb70d7f29d61623304eb871e3b83b5a1"),
        Preset("supertonic-2-f1", "F1", 420_050, "6106950ebeb8a5da29ea22075f605db659cd07dbc288a68292543d9129aa250f"),
        Preset("supertonic-3-int8-m1", "M1", 291_748, "e35604687f5d23694b8e91593a93eec0e4eca6c0b02bb8ed69139ab2ea6b0a5b", 3),
        Preset("supertonic-3-int8-f1", "F1", 292_046, "bbdec6ee00231c2c742ad05483df5334cab3b52fda3ba38e6a07059c4563dbc2", 3),
        Preset("supertonic-3-int8-m3", "M3", 290_198, "ea1ac35ccb91b0d7ecad533a2fbd0eec10c91513d8951e3b25fbba99954e159b", 3),
        Preset("supertonic-3-int8-f3", "F3", 290_794, "12f6ef2573baa2defa1128069cb59f203e3ab67c92af77b42df8a0e3a2f7c6ab", 3),
    )

    /**
     * Returns null for an id not in all.
     */
    fun find(model: String): Preset? = all.firstOrNull { it.model == model }

    /**
     * requireNotNull throws IllegalArgumentException for an unknown id, so callers must pass a
     * model from all. return@let exits only the lambda and yields the version-3 manifest.
     */
    fun manifest(model: String) = requireNotNull(find(model)).let { preset ->
        if (preset.version == 3) return@let v3Manifest(preset)
        // Asset paths are relative to this base URL. Only the style asset varies per preset; the
        // other seven are shared by every version-2 speaker.
        NeuralModelAssets.Manifest(model, REVISION, "https://huggingface.co/supertone-oss-archive/supertonic-2/resolve/$REVISION", listOf(
            NeuralModelAssets.Asset("onnx/duration_predictor.onnx", "duration_predictor.onnx", 1_521_526, "6d556b3691165c364be91dc0bd894656b5949f5acd2750d8ec2f954010845011"),
            NeuralModelAssets.Asset("onnx/text_encoder.onnx", "text_encoder.onnx", 27_431_318, "dd5f535ed629f7df86071043e15f541ce1b2ab7f1bdbce4c7892b307bca79fa3"),
            NeuralModelAssets.Asset("onnx/vector_estimator.onnx", "vector_estimator.onnx", 132_471_364, "105e9d66fd8756876b210a6b4aa03fc393b1eaca3a8dadcc8d9a3bc785c86a35"),
            NeuralModelAssets.Asset("onnx/vocoder.onnx", "vocoder.onnx", 101_405_066, "19bd51f47a186069c752403518a40f7ea4c647455056d2511f7249691ecddf7c"),
            NeuralModelAssets.Asset("onnx/tts.json", "tts.json", 8_699, "ee531d9af9b80438a2ed703e22155ee6c83b12595ab22fd3bb6de94c7502fe96"),
            NeuralModelAssets.Asset("onnx/unicode_indexer.json", "unicode_indexer.json", 262_196, "b7662a73a0703f43b97c0f2e089f8e8325e26f5d841aca393b5a54c509c92df1"),
            NeuralModelAssets.Asset("LICENSE", "LICENSE", 15_007, "0d944a9110fed9a9602d60e0423a272903e7bd21ab060490774efc77c2275e9f"),
            NeuralModelAssets.Asset("voice_styles/${preset.speaker}.json", "style.json", preset.bytes, preset.sha256),
        ))
    }

    /**
     * The base is a bare host, so each path carries its own repository and revision. The int8
     * files are renamed to the version-2 local names, and the manifest revision is the quantized
     * one even though four assets come from V3_SOURCE_REVISION.
     */
    private fun v3Manifest(preset: Preset) = NeuralModelAssets.Manifest(
        preset.model,
        V3_QUANT_REVISION,
        "https://huggingface.co",
        listOf(
            NeuralModelAssets.Asset("example-user/sherpa-onnx-supertonic-3-tts-int8-2026-05-11/resolve/$V3_QUANT_REVISION/duration_predictor.int8.onnx", "duration_predictor.onnx", 3_700_147, "c3eb91414d5ff8a7a239b7fe9e34e7e2bf8a8140d8375ffb14718b1c639325db"),
            NeuralModelAssets.Asset("example-user/sherpa-onnx-supertonic-3-tts-int8-2026-05-11/resolve/$V3_QUANT_REVISION/text_encoder.int8.onnx", "text_encoder.onnx", 36_416_150, "c7befd5ea8c3119769e8a6c1486c4edc6a3bc8365c67621c881bbb774b9902ff"),
            NeuralModelAssets.Asset("example-user/sherpa-onnx-supertonic-3-tts-int8-2026-05-11/resolve/$V3_QUANT_REVISION/vector_estimator.int8.onnx", "vector_estimator.onnx", 78_400_833, "20cd86fa5c6effedfda0e7cffe5b0569ca401c440a0c3a1d72bf39286c0db3fd"),
            NeuralModelAssets.Asset("example-user/sherpa-onnx-supertonic-3-tts-int8-2026-05-11/resolve/$V3_QUANT_REVISION/vocoder.int8.onnx", "vocoder.onnx", 25_991_073, "e923d60f53f95eb1ce235f1dc33ec56d9c057823c96fa6f8acf98f32b0da6152"),
            NeuralModelAssets.Asset("supertone-oss-archive/supertonic-3/resolve/$V3_SOURCE_REVISION/onnx/tts.json", "tts.json", 8_253, "42078d3aef1cd43ab43021f3c54f47d2d75ceb4e75f627f118890128b06a0d09"),
            NeuralModelAssets.Asset("supertone-oss-archive/supertonic-3/resolve/$V3_SOURCE_REVISION/onnx/unicode_indexer.json", "unicode_indexer.json", 277_676, "9bf7346e43883a81f8645c81224f786d43c5b57f3641f6e7671a7d6c493cb24f"),
            NeuralModelAssets.Asset("supertone-oss-archive/supertonic-3/resolve/$V3_SOURCE_REVISION/LICENSE", "LICENSE", 15_007, "0d944a9110fed9a9602d60e0423a272903e7bd21ab060490774efc77c2275e9f"),
            NeuralModelAssets.Asset("supertone-oss-archive/supertonic-3/resolve/$V3_SOURCE_REVISION/voice_styles/${preset.speaker}.json", "style.json", preset.bytes, preset.sha256),
        ),
    )
}
