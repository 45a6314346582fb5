package unnamed

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile

/**
 * A document of a Storage Access Framework tree, named by its tree document URI. Its parent is the
 * folder it was found in, or else the one the provider's document path names.
 */
class DocumentFileNode(@JvmField val context: Context, @JvmField val uri: Uri) : FileSource {
  private var parent: DocumentRef? = null
  private val file get() = DocumentFile.fromSingleUri(context, uri)!!

  fun getDocument(): DocumentRef = DocumentRef(uri, parent ?: runCatching {
    val path = DocumentsContract.findDocumentPath(context.contentResolver, uri)!!.path
    DocumentRef(DocumentsContract.buildDocumentUriUsingTree(uri, path[path.size - 2]), null)
  }.getOrNull())

  fun exists() = file.exists()

  override fun isDirectory() = file.isDirectory

  fun delete() = file.delete()

  override fun getFileName(): String? = file.name

  override fun getPath(): Any = uri

  fun findFile(name: String): DocumentFileNode? = childNodes().firstOrNull { it.fileName == name }

  fun children(): Any = BlockSequence { yieldAll(childNodes()) }

  private fun childNodes(): List<DocumentFileNode> {
    val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
    val projection = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
    return context.contentResolver.query(childrenUri, projection, null, null, null)!!.use { cursor ->
      generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.map { id ->
        DocumentFileNode(context, DocumentsContract.buildDocumentUriUsingTree(uri, id)).also { it.parent = DocumentRef(uri, null) }
      }.toList()
    }
  }
}
