/*
 * Reads a whole file as UTF-8 text or as raw bytes.
 */
package unnamed

import java.io.File

object FileUtils {
  fun readText(file: File): String = file.readText()

  fun readBytes(file: File): ByteArray = file.readBytes()
}
