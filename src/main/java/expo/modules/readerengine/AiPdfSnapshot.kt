/*
 * Copies a source file into a uniquely named, read-only file inside a directory, hashing it during
 * the copy, and returns a handle that deletes the copy on close. Two SHA-256 digests run over the
 * same bytes. One covers content alone and is checked against an optional expected hash. The other
 * starts with the canonical source path and a zero byte, so the fingerprint depends on both
 * location and content. The checkActive callback runs before, during and after the copy so the
 * caller can abort by throwing, and any failure deletes the partial copy and rethrows.
 */
package expo.modules.readerengine

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

import unnamed.Checker
import unnamed.Logger

class AiPdfSnapshot private constructor(
  internal val file: File,
  val fingerprint: String,
  val sha256: String,
  val sizeBytes: Long
) : AutoCloseable {
  override fun close() {
    file.delete()
  }

  companion object {
    const val MAX_SNAPSHOT_BYTES: Long = 512L * 1024L * 1024L

    fun create(
      source: File,
      directory: File,
      expectedSha256: String?,
      byteBudget: Long = MAX_SNAPSHOT_BYTES,
      checkActive: () -> Unit = {}
    ): AiPdfSnapshot? {
      // The expected hash, when given, must be exactly 64 hex digits in either case, because it is
      // lowercased before comparison further down.
      if (expectedSha256 != null && !expectedSha256.matches(Regex("[a-fA-F0-9]{64}"))) {
        Checker.reject("A verified source SHA-256 is required.")
        return null
      }
      if (!directory.isDirectory && !directory.mkdirs()) {
        Logger.warn("Could not create AI source snapshots.")
        return null
      }
      val target = File(directory, "${UUID.randomUUID()}.snapshot")
      val sourceDigest = MessageDigest.getInstance("SHA-256")
      val identityDigest = MessageDigest.getInstance("SHA-256")
      identityDigest.update(source.canonicalPath.encodeToByteArray())
      // The zero byte separates the path from the file bytes, so a path and a content prefix
      // cannot shift into each other and give the same digest.
      identityDigest.update(0)
      var copied = 0L
      try {
        checkActive()
        source.inputStream().use { input ->
          target.outputStream().use { output ->
            val buffer = ByteArray(65_536)
            while (true) {
              checkActive()
              val count = input.read(buffer)
              if (count < 0) break
              copied += count.toLong()
              // A larger caller budget is still capped at 512 MiB. The check runs before the
              // write, so the chunk that crosses the limit is never written.
              val budget = minOf(byteBudget, MAX_SNAPSHOT_BYTES)
              check(copied <= budget) { "AI source snapshot exceeds the local storage budget." }
              output.write(buffer, 0, count)
              sourceDigest.update(buffer, 0, count)
              identityDigest.update(buffer, 0, count)
            }
            // The copy is forced to storage before the stream closes and the snapshot is returned.
            output.fd.sync()
          }
        }
        val actualSha256 = sourceDigest.digest().joinToString("") { byte -> "%02x".format(byte) }
        if (expectedSha256 != null &&
          actualSha256 != expectedSha256.lowercase(Locale.ROOT)
        ) {
          error("Source PDF revision changed.")
        }
        checkActive()
        check(target.setReadOnly()) { "Could not protect AI source snapshot." }
        val fingerprint = identityDigest.digest()
          .joinToString("") { byte -> "%02x".format(byte) }
        return AiPdfSnapshot(target, fingerprint, actualSha256, copied)
      } catch (error: Throwable) {
        target.delete()
        throw error
      }
    }
  }
}
