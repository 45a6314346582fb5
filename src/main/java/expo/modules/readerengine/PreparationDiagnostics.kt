/*
 * Validates a diagnostics JSON payload and stores it in a new, uniquely named file, returning the
 * file's path, byte count and SHA-256. The checks run in order: size, allowed keys, version 1,
 * then document identity. Only after they all pass is the directory created and the file written.
 */
package expo.modules.readerengine

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONObject
import unnamed.Checker

object PreparationDiagnostics {
  /**
   * This is 32 MiB, which is 33,554,432 bytes.
   */
  const val MAX_BYTES = 32 * 1024 * 1024
  private val keys = setOf(
    "version", "documentId", "exportedAt", "source", "preparation", "listeningPreparation",
    "failure"
  )

  fun export(context: Context, payload: String): JSONObject? {
    // Each UTF-16 char encodes to at least one UTF-8 byte, so a payload this long can be rejected
    // before it is encoded.
    if (payload.length > MAX_BYTES) return Checker.fail("Preparation diagnostics exceed the size limit")
    val bytes = payload.toByteArray(Charsets.UTF_8)
    // Characters beyond ASCII can push the encoded size past the limit even when the char count is
    // within it.
    if (bytes.size > MAX_BYTES) return Checker.fail("Preparation diagnostics exceed the size limit")
    val root = JSONObject(payload)
    // Any extra key is rejected here, but a missing key only fails later, when getInt or getString
    // throws.
    if (root.keys().asSequence().any { it !in keys }) return Checker.fail("Unexpected diagnostics field")
    if (root.getInt("version") != 1) return Checker.fail("Unsupported diagnostics version")
    val document = root.getString("documentId")
    if (document.isBlank() || root.getJSONObject("source").getString("id") != root.getString("documentId")) {
      return Checker.fail("Document identity mismatch")
    }
    // Falls back to internal storage when external storage is unavailable.
    val directory = context.getExternalFilesDir("paper-diagnostics")
      ?: File(context.filesDir, "paper-diagnostics")
    if (!directory.exists() && !directory.mkdirs()) return Checker.fail("Cannot create diagnostics directory")
    val id = UUID.randomUUID().toString()
    // Written to a partial file first and renamed once synced.
    val temporary = File(directory, "$id.partial")
    val final = File(directory, "paper-$id.json")
    try {
      FileOutputStream(temporary).use {
        it.write(bytes)
        it.fd.sync()
      }
      check(temporary.renameTo(final)) { "Cannot publish diagnostics file" }
      return JSONObject().put("path", final.absolutePath).put("bytes", final.length())
        .put("sha256", LibraryArchive.hash(final))
    } catch (e: Throwable) {
      // A failed write, sync or rename removes both files and rethrows the error.
      temporary.delete(); final.delete(); throw e
    }
  }
}
