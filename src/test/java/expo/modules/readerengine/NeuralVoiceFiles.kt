package expo.modules.readerengine

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Installs a voice's files where the voice reads them, as a finished download leaves them: every
 * asset the manifest lists, at its exact size, and the "verified" marker. The tests' small files are
 * padded in a way their format ignores (an ONNX doc string, trailing spaces or newlines, zeros).
 */
object NeuralVoiceFiles {
  fun resource(path: String): ByteArray =
    requireNotNull(NeuralVoiceFiles::class.java.getResourceAsStream("/neural/$path")) { path }.use { it.readBytes() }

  fun floats(values: FloatArray): ByteArray =
    ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach(::putFloat) }.array()

  fun install(context: Context, model: String, contents: Map<String, ByteArray>): File {
    val manifest = NeuralModelAssets.forModel(model)
    val dir = File(context.filesDir, "voices/$model").apply { mkdirs() }
    for (asset in manifest.assets) {
      val file = File(dir, asset.local)
      val bytes = contents[asset.local] ?: ByteArray(0)
      val extra = asset.bytes - bytes.size
      file.writeBytes(bytes)
      when {
        asset.local.endsWith(".onnx") -> {
          // ModelProto field 6 (doc_string) of zeros fills the rest.
          var header = 2
          while (1 + varint(extra - header).size != header) header = 1 + varint(extra - header).size
          file.appendBytes(byteArrayOf(0x32) + varint(extra - header))
        }
        asset.local.endsWith(".json") -> file.appendBytes(ByteArray(extra.toInt()) { ' '.code.toByte() })
        asset.local.endsWith(".tsv") -> file.appendBytes(ByteArray(extra.toInt()) { '\n'.code.toByte() })
      }
      RandomAccessFile(file, "rw").use { it.setLength(asset.bytes) }
    }
    File(dir, "verified").writeText(manifest.revision)
    return dir
  }

  /** Marks a voice's files as hashed, since the small test files cannot match the pinned SHA-256s. */
  fun trust(voice: Any) {
    for (name in listOf("english", "french")) {
      runCatching { voice.javaClass.getDeclaredField(name) }.getOrNull()?.let { trust(it.apply { isAccessible = true }.get(voice)) }
    }
    runCatching { voice.javaClass.getDeclaredField("verified") }.getOrNull()?.apply { isAccessible = true }?.setBoolean(voice, true)
  }

  private fun varint(value: Long): ByteArray {
    val out = ArrayList<Byte>()
    var rest = value
    do {
      val low = (rest and 0x7F).toInt()
      rest = rest ushr 7
      out.add((if (rest != 0L) low or 0x80 else low).toByte())
    } while (rest != 0L)
    return out.toByteArray()
  }
}
