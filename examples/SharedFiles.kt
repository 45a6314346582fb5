// The other app that shares files with the reader (a `share FILE` line): it serves each shared file
// under a content URI, with its display name, and refuses any URI it did not share, as a provider
// does without a grant.
package examples

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric

class SharedFiles : ContentProvider() {
  companion object {
    const val AUTHORITY = "examples.shared"
    val files = mutableMapOf<String, File>()

    /** Shares the file under a new content URI. */
    fun share(file: File): Uri {
      Robolectric.setupContentProvider(SharedFiles::class.java, AUTHORITY)
      return Uri.parse("content://$AUTHORITY/${files.size + 1}/${Uri.encode(file.name)}").also { files[it.path!!] = file }
    }
  }

  private fun file(uri: Uri) = files[uri.path] ?: throw SecurityException("Permission Denial: $uri was not shared")

  override fun onCreate() = true

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { file(uri).let { addRow(arrayOf(it.name, it.length())) } }

  override fun getType(uri: Uri) = "application/pdf"

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
