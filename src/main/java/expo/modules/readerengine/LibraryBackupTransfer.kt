/*
 * Builds the save and share intents for a zip library backup, and checks a backup before it leaves
 * the app. verifiedArchive accepts only a generated file sitting directly in the external
 * library-transfer folder whose LibraryArchive hash equals the given identity. copyVerified
 * streams a file to an output while computing SHA-256 over the same bytes, and fails if the digest
 * differs.
 */
package expo.modules.readerengine

import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.OutputStream

internal object LibraryBackupTransfer {
  fun createIntent(): Intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
    .apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "application/zip"
      putExtra(Intent.EXTRA_TITLE, "AudioReading-backup.zip")
    }

  fun shareIntent(uri: Uri): Intent? {
    // Only content URIs are accepted. The URI goes into both the stream extra and the clip data,
    // so the read grant reaches the receiver through the clip data.
    require(uri.scheme == ContentResolver.SCHEME_CONTENT) { "A content URI is required for sharing." }
    return Intent(Intent.ACTION_SEND)
      .apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, uri)
        clipData = ClipData.newRawUri("AudioReading backup", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
  }

  fun verifiedArchive(context: Context, path: String, expectedHash: String): File {
    require(expectedHash.matches(Regex("[a-f0-9]{64}"))) { "Invalid backup identity." }
    val root = File(requireNotNull(context.getExternalFilesDir(null)), "library-transfer").canonicalFile
    // Canonical paths resolve symlinks and .. segments, so the parent comparison below checks the
    // file's real location.
    val archive = File(path).canonicalFile
    // Only archives generated directly inside the transfer folder may be exported.
    require(
      archive.parentFile == root && archive.name.matches(Regex("library-[a-f0-9-]+\\.zip")) &&
        archive.isFile,
    ) { "Use a generated library backup." }
    require(LibraryArchive.hash(archive) == expectedHash) { "Backup changed before transfer." }
    return archive
  }

  @Throws(IOException::class, java.security.NoSuchAlgorithmException::class)
  fun copyVerified(file: File, expectedHash: String, output: OutputStream) {
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    // Hash the bytes as they are copied so the written data is what gets verified.
    file.inputStream().use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        output.write(buffer, 0, read)
        digest.update(buffer, 0, read)
      }
    }
    output.flush()
    // Each digest byte becomes two lowercase hex digits, giving 64 characters in the same form as
    // expectedHash. The check runs only after every byte has been written and flushed.
    check(
      digest.digest().joinToString("") { byte -> "%02x".format(byte) } == expectedHash,
    ) { "Backup changed during transfer. Save a new backup." }
  }
}
