/*
 * Holds a fixed list of five Kokoro English voice presets and looks them up by model id. Each
 * preset pairs a model id, a display name, a remote voice name and a SHA-256 hex string.
 */
package expo.modules.readerengine

object KokoroVoicePresets {
    val all =
        listOf(
            Preset(
                "kokoro-82m-v1-quantized-en-heart",
                "Heart",
                "af_heart",
                "d583ccff3cdca2f7fae535cb998ac07e9fcb90f09737b9a41fa2734ec44a8f0b",
            ),
            Preset(
                "kokoro-82m-v1-quantized-en-bella",
                "Bella",
                "af_bella",
                "f69d836209b78eb8c66e75e3cda491e26ea838a3674257e9d4e5703cbaf55c8b",
            ),
            Preset(
                "kokoro-82m-v1-quantized-en-nicole",
                "Nicole",
                "af_nicole",
                "cd2191ab31b914ed7b318416b0e4440fdf392ddad9106a060819aa600a64f59a",
            ),
            Preset(
                "kokoro-82m-v1-quantized-en-michael",
                "Michael",
                "am_michael",
                "1d1f21dd8da39c30705cd4c75d039d265e9bc4a2a93ed09bc9e1b1225eb95ba1",
            ),
            Preset(
                "kokoro-82m-v1-quantized-en-fenrir",
                "Fenrir",
                "am_fenrir",
                "c27989f741f7ee34d273a39d8a595cc0837d35f5ced9a29b7cc162614616df43",
            ),
        )

    /**
     * Returns the first preset whose model id matches exactly, or null if none does.
     */
    fun find(model: String): Preset? {
        return all.find { it.model == model }
    }

    data class Preset(
        val model: String,
        val name: String,
        val remote: String,
        val sha256: String,
    ) {
        val label: String
            get() = "Kokoro \u00b7 $name \u00b7 English (US)"

        /**
         * Only the heart preset keeps the bare key. Every other preset appends its model id, as in
         * "kokoro-onnx:kokoro-82m-v1-quantized-en-bella".
         */
        val preferencesName: String
            get() = if (model == "kokoro-82m-v1-quantized-en-heart") "kokoro-onnx" else "kokoro-onnx:$model"
    }
}
