/*
 * Caches rendered PNG page images on disk under caller-given file names and returns their bytes.
 * readOrRender checks the key, clears leftover .part files, then either serves a valid cached file
 * or renders into a temp file that is checked and renamed into place. Each hit or store refreshes
 * the file's modification time, so prune can keep the newest images within the count and byte
 * limits.
 */
package expo.modules.readerengine

import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import unnamed.Logger

class AiPageImageCache(private val directory: File) {
  companion object {
    const val MAX_ENTRIES: Int = 24
    /**
     * Integer math gives exactly 32 MiB, 33554432 bytes.
     */
    const val MAX_CACHE_BYTES: Long = 96L * 1024L * 1024L / 3L
    const val MAX_ENTRY_BYTES: Long = 10L * 1024L * 1024L
  }

  @Throws(IOException::class)
  fun readOrRender(key: String, render: (FileOutputStream) -> Unit): ByteArray? {
    // The key must be a bare file name ending in .png, so it names a file directly inside the
    // cache directory.
    require(File(key).name == key && key.endsWith(".png")) { "Invalid AI page cache key." }
    if (!directory.isDirectory && !directory.mkdirs()) {
      Logger.warn("Could not create AI page cache.")
      return null
    }

    // Remove leftover temporary files from interrupted writes
    directory.listFiles()?.filter { it.isFile && it.extension == "part" }?.forEach { it.delete() }

    val file = File(directory, key)
    if (validImage(file)) {
      val bytes = file.readBytes()
      file.setLastModified(System.currentTimeMillis())
      prune(file)
      return bytes
    }

    val temp = File(directory, "$key.${UUID.randomUUID()}.part")
    try {
      FileOutputStream(temp).use { output ->
        render(output)
        output.fd.sync()
      }
      // The image is checked before the rename, so an invalid or oversized render never becomes a
      // cache hit.
      check(validImage(temp)) { "AI page image is invalid or too large." }
      check(temp.renameTo(file)) { "Could not save AI page image." }
    } finally {
      // After a successful rename the temp path no longer exists, so this delete only has an
      // effect when a step failed.
      temp.delete()
    }

    val bytes = file.readBytes()
    file.setLastModified(System.currentTimeMillis())
    prune(file)
    return bytes
  }

  private fun validImage(file: File): Boolean {
    if (!file.isFile || file.length() !in 1..MAX_ENTRY_BYTES) {
      return false
    }
    // Only the bounds are read, so the image is never fully decoded.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    return bounds.outMimeType == "image/png" &&
      bounds.outWidth in 1..AiPageRenderer.MAX_LONG_SIDE &&
      bounds.outHeight in 1..AiPageRenderer.MAX_LONG_SIDE
  }

  // Keeps the most recently used images within the entry and size limits, deleting the rest
  private fun prune(current: File) {
    // Counting starts at 1 with the current file's size because that image is always kept; with
    // MAX_ENTRIES 24, at most 23 others survive, newest first.
    var totalBytes = current.length()
    directory
      .listFiles()
      ?.filter { it.isFile && it.extension == "png" && it != current }
      .orEmpty()
      .sortedByDescending { it.lastModified() }
      .fold(1) { kept, file ->
        if (kept < MAX_ENTRIES && totalBytes + file.length() <= MAX_CACHE_BYTES) {
          totalBytes += file.length()
          kept + 1
        } else {
          file.delete()
          kept
        }
      }
  }
}
