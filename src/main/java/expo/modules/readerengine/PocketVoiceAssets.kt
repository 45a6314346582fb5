/*
 * Declares one downloadable model as a manifest: a model name, a pinned revision, a download base
 * built from that revision, and nine asset entries.
 */
package expo.modules.readerengine

object PocketVoiceAssets {
  const val MODEL = "pocket-litert-alba"
  /**
   * The same value serves as the manifest's revision and sits inside the download base, so
   * changing it moves both together.
   */
  const val REVISION = "e0e68d4fb79feb529d7d0f8d0bbfad8d15a18a1e"
  /**
   * Each asset gives two names, a size in bytes and a 64-hex-digit digest; only the voice entry's
   * first name carries a subdirectory, while its second name is flat.
   */
  val manifest = NeuralModelAssets.Manifest(MODEL, REVISION, "https://huggingface.co/example-user/Pocket-TTS-LiteRT/resolve/$REVISION", listOf(
    NeuralModelAssets.Asset("pt_flowlm_fused_fp16.tflite", "pt_flowlm_fused_fp16.tflite", 169234128L, "3e9297e8c997226941b6d21149e7dec96168e08207a07e5a5d972da7d85574a7"),
    NeuralModelAssets.Asset("pt_mimi_dec_tx_fp16.tflite", "pt_mimi_dec_tx_fp16.tflite", 17431184L, "5e4b277385bb7a2e5c7475d7421479a4b77431d6aa0ded535ae8c067c6edfa38"),
    NeuralModelAssets.Asset("pt_mimi_deconly_fp16.tflite", "pt_mimi_deconly_fp16.tflite", 10550208L, "ea7bd858b8e2841b30be7599e4bfedce7a751d23a9e1946d14101b0440de4e7e"),
    NeuralModelAssets.Asset("pt_embed_f16.bin", "pt_embed_f16.bin", 8194048L, "82c06e512863fc5b45b14e55e55a911fa2bede6df50e2a7472206af74fc0ac78"),
    NeuralModelAssets.Asset("pt_input_linear_f32.bin", "pt_input_linear_f32.bin", 131072L, "5f4738bbdba5b4c75ab64c5dfae1e37b884b5e1c7f93c0a1d487dcd5250f17fb"),
    NeuralModelAssets.Asset("pt_bos_input_f32.bin", "pt_bos_input_f32.bin", 4096L, "184ae4fee2f3c629cc9908a351c8152204c5c076ea1ceae36c23badf8e7cacc8"),
    NeuralModelAssets.Asset("pt_neutral_latent_f32.bin", "pt_neutral_latent_f32.bin", 128L, "d5f0df1e55dcfcc01ab1f9e7ec41e799bad751911e3adda7f3833cfb7d0aa596"),
    NeuralModelAssets.Asset("voices/pt_voice_alba.bin", "pt_voice_alba.bin", 3096580L, "f0f15ebfae5aa690ed3a3f25b478198d1892bd3022f39ca738ced07fcaec8e7b"),
    NeuralModelAssets.Asset("pt_tokenizer.tsv", "pt_tokenizer.tsv", 126498L, "459022ec19619b30fa5cc807c2c756bf19cbfc14571e64f9fe51e20807a33092")))
}
