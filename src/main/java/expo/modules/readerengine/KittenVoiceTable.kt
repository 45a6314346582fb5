/*
 * Loads one voice's style table from a zip archive. `read` requires exactly one `<voiceKey>.npy`
 * entry, caps its size while buffering it, and passes the bytes to `decode`. `decode` accepts only
 * an NPY 1.0 file holding little-endian float32 of shape 400×256 in C order, and returns it as a
 * flat array of 102400 finite floats.
 */
package expo.modules.readerengine

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

internal object KittenVoiceTable {
  /** Whether [entry] is the style table of [preset] in a voice archive. */
  @JvmStatic
  fun matchesVoiceEntry(preset: KittenVoicePresets.Preset, entry: ZipEntry): Any? = entry.name == "${preset.voiceKey}.npy"

  const val ROWS = 400
  const val WIDTH = 256
  /**
   * This is 409600 payload bytes plus 4096 bytes allowed for the header, which is 413696.
   */
  private const val MAX_ENTRY = ROWS * WIDTH * Float.SIZE_BYTES + 4096

  internal fun decode(bytes: ByteArray): FloatArray {
    require(bytes.size >= 10 && bytes.copyOfRange(0, 6).contentEquals(byteArrayOf(0x93.toByte(), 'N'.code.toByte(), 'U'.code.toByte(), 'M'.code.toByte(), 'P'.code.toByte(), 'Y'.code.toByte()))) {
      "Invalid Kitten NPY header."
    }
    require(bytes[6] == 1.toByte() && bytes[7] == 0.toByte()) { "Unsupported Kitten NPY version." }
    // The header length is an unsigned little-endian 16-bit value in bytes 8 and 9.
    val headerLength = bytes[8].toInt() and 0xff or ((bytes[9].toInt() and 0xff) shl 8)
    // The total size must match exactly, so trailing or truncated data is rejected.
    require(headerLength in 1..4096 && bytes.size == 10 + headerLength + ROWS * WIDTH * Float.SIZE_BYTES) {
      "Invalid Kitten NPY length."
    }
    // ISO-8859-1 maps each byte to one char, so the regexes see the raw header bytes.
    val header = String(bytes, 10, headerLength, Charsets.ISO_8859_1)
    require(header.contains(Regex("""'descr'\s*:\s*'<f4'""")) &&
      header.contains(Regex("""'fortran_order'\s*:\s*False""")) &&
      header.contains(Regex("""'shape'\s*:\s*\(400,\s*256,?\s*\)"""))
    ) {
      "Invalid Kitten NPY dtype/layout/shape."
    }
    // The byte order is set before `asFloatBuffer`, so the float view reads little-endian.
    val input = ByteBuffer.wrap(bytes, 10 + headerLength, ROWS * WIDTH * Float.SIZE_BYTES)
      .order(ByteOrder.LITTLE_ENDIAN)
      .asFloatBuffer()
    val voice = FloatArray(ROWS * WIDTH)
    input.get(voice)
    require(voice.all(Float::isFinite)) { "Non-finite Kitten voice style." }
    return voice
  }

  @Throws(IOException::class)
  fun read(archive: File, voiceKey: String = KittenVoicePresets.bella.voiceKey): FloatArray {
    val preset = KittenVoicePresets.forVoiceKey(voiceKey)
    ZipFile(archive).use { zip ->
      val entries = zip.entries().asSequence().filter { it.name == "${preset.voiceKey}.npy" }.toList()
      require(entries.size == 1) { "Kitten ${preset.name} voice table is missing or duplicated." }
      val entry = entries.single()
      // An unknown entry size (-1) also fails this range check.
      require(!entry.isDirectory && entry.size in 1L..MAX_ENTRY) { "Invalid Kitten voice table size." }
      val bytes = zip.getInputStream(entry).use { input ->
        val output = ByteArrayOutputStream(entry.size.toInt())
        val buffer = ByteArray(8192)
        var read: Int
        while (input.read(buffer).also { read = it } >= 0) {
          // The cap is enforced while streaming, since the bytes actually read may exceed the
          // declared size.
          require(output.size() + read <= MAX_ENTRY) { "Oversized Kitten voice table." }
          output.write(buffer, 0, read)
        }
        output.toByteArray()
      }
      // A short read is rejected, so together with the streaming cap the buffer equals the
      // declared size.
      require(bytes.size.toLong() == entry.size) { "Incomplete Kitten voice table." }
      return decode(bytes)
    }
  }

}
