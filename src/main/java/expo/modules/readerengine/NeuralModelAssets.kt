/*
 * Maps an offline voice model id to a Manifest listing the files to download: a base URL pinned to
 * a revision, plus each asset's remote path, local file name, byte size and SHA-256 hex digest.
 * Two ids return fixed manifests held by other objects, and Supertonic ids are delegated to their
 * presets. Kitten and Kokoro ids build their manifests inline, and any other id throws
 * IllegalArgumentException.
 */
package expo.modules.readerengine

object NeuralModelAssets {
    data class Asset(val remote: String, val local: String, val bytes: Long, val sha256: String)
    data class Manifest(val model: String, val revision: String, val baseUrl: String, val assets: List<Asset>) {
        /**
         * Total download size, found by adding every asset's byte count; an empty asset list gives
         * zero.
         */
        val bytes: Long get() = assets.sumOf { it.bytes }
    }

    /**
     * Branches are tried in order, so an id matched by an earlier branch never reaches a later
     * one. Each preset check maps the whole preset list again on every call.
     */
    fun forModel(model: String): Manifest =
        if (model == "pocket-litert-alba") PocketVoiceAssets.manifest
        else if (model == "pocket-onnx-fr-estelle") PocketFrenchAssets.manifest
        else if (model in SupertonicVoicePresets.all.map { it.model }) SupertonicVoicePresets.manifest(model)
        else if (model in KittenVoicePresets.all.map { it.model }) {
            // Every Kitten id gets the same model file and voices archive; only the manifest's
            // model field differs.
            Manifest(model, "7a1db645b1f3ab9420761d87428e042b9cec3f26",
                "https://huggingface.co/KittenML/kitten-tts-nano-0.8-fp32/resolve/7a1db645b1f3ab9420761d87428e042b9cec3f26",
                listOf(
                    Asset("kitten_tts_nano_v0_8.onnx", "model.onnx", 56767095,
                        "320564d2615f235de972ca27a7f39551c94185cfa24ca85b07a29084135f1e5e"),
                    Asset("voices.npz", "voices.npz", 3278902,
                        "8aa7cee235abb0739cb51e6559685f65a4dacd95568833d05699b1633f519b3f")
                ))
        }
        else if (model in KokoroVoicePresets.all.map { it.model }) {
            val revision = "1939ad2a8e416c0acfeecc08a694d14ef25f2231"
            // Kokoro ids share one quantized model but each gets its own voice file, whose remote
            // name and digest come from the preset. The membership check above is what lets
            // requireNotNull hold.
            val voice = requireNotNull(KokoroVoicePresets.find(model))
            Manifest(model, revision, "https://huggingface.co/onnx-community/Kokoro-82M-v1.0-ONNX/resolve/$revision",
                listOf(
                    Asset("onnx/model_quantized.onnx", "model.onnx", 92361116,
                        "fbae9257e1e05ffc727e951ef9b9c98418e6d79f1c9b6b13bd59f5c9028a1478"),
                    Asset("voices/${voice.remote}.bin", "voice.bin", 522240, requireNotNull(KokoroVoicePresets.find(model)).sha256)
                ))
        } else {
            throw IllegalArgumentException("Unknown offline voice model.")
        }
}
