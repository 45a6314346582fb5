/*
 * Holds a fixed description of one French speech model's downloadable files: a model name, a
 * pinned revision, a base URL built from that revision, and seven assets, all packed into one
 * NeuralModelAssets.Manifest. Each asset is given as two file names, an integer and a 64-hex-digit
 * digest.
 */
package expo.modules.readerengine

/**
 * As a Kotlin object it is a single instance, so the manifest below is built once, on first
 * access.
 */
internal object PocketFrenchAssets {
    const val MODEL = "pocket-onnx-fr-estelle"
    /**
     * This is interpolated into baseUrl below, so changing it points every download at that
     * revision, while the listed integers and digests stay tied to the files at this one.
     */
    const val REVISION = "84541283b060685dbc7f9f9d8066f4b00235820c"
    const val LICENSE = "CC-BY-4.0 (weights, Kyutai); CC0 (Estelle voice); MIT (pipeline)"

    /**
     * Each Asset's two names match except for the voice, whose first name has a voices/ folder
     * prefix and whose second does not. Underscores in the integers are ignored by Kotlin.
     */
    val manifest: NeuralModelAssets.Manifest = NeuralModelAssets.Manifest(
        model = MODEL,
        revision = REVISION,
        baseUrl = "https://huggingface.co/example-org/pocket-tts-french-onnx/resolve/$REVISION",
        assets = listOf(
            NeuralModelAssets.Asset(
                "flow_lm_main_int8.onnx",
                "flow_lm_main_int8.onnx",
                76_063_417,
                "fbdafb5f3f004565114aca628ebf96c4c5c6e861d953f293351c2c585fbc211f",
            ),
            NeuralModelAssets.Asset(
                "flow_lm_flow_int8.onnx",
                "flow_lm_flow_int8.onnx",
                9_966_003,
                "edee960ed0d3783bc31c9d3ae182884562193d78bbc3ab28fefa23bd2949e0e4",
            ),
            NeuralModelAssets.Asset(
                "mimi_decoder_int8.onnx",
                "mimi_decoder_int8.onnx",
                22_688_110,
                "b7fd081d6ee991521553a32ffc19981bc40a68042c3219cd1b6845c983c84e21",
            ),
            NeuralModelAssets.Asset(
                "text_embeddings.f16",
                "text_embeddings.f16",
                8_194_048,
                "00cbfe5ea0e0a93689e07917750cc99193af02800e35190333dbbcef50a6d2af",
            ),
            NeuralModelAssets.Asset(
                "voices/estelle.f16",
                "estelle.f16",
                3_784_704,
                "24b8fed0f9b0b959960c05008b77c1df7d436bd269121dc235b1cc8bd48b26f1",
            ),
            NeuralModelAssets.Asset(
                "tokenizer.json",
                "tokenizer.json",
                246_403,
                "6211acffe9cb95172f71f0051f18e26ea305b2b32ea00b331ee976551c70887f",
            ),
            NeuralModelAssets.Asset(
                "manifest.json",
                "manifest.json",
                5_318,
                "feeefe94c2accd81f4f4d87901dc0fe2d318bab5c073ff4fd38bed1b6aa584d8",
            ),
        ),
    )
}
