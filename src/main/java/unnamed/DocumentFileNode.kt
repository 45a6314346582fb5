/*
 * Wraps one Storage Access Framework tree document and answers questions about it by querying the
 * content resolver for a single column at a time. getDocument pairs the URI with a parent: the one
 * set by childNodes when this node came from listing a folder, or else one found through the
 * provider's document path. Listing children queries the document IDs under the tree and turns
 * each into a node. A failed query gives an empty list, so exists and isDirectory then return
 * false and getFileName returns null.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document

/**
 * A document of a Storage Access Framework tree, named by its tree document URI. Its parent is the
 * folder it was found in, or else the one the provider's document path names.
 */
class DocumentFileNode(@JvmField val context: Context, @JvmField val uri: Uri) : FileSource {
  private var parent: DocumentRef? = null

  fun getDocument(): DocumentRef = DocumentRef(uri, parent ?: runCatching {
    // The path runs from the root to this document, so size - 2 is the folder holding it; a null
    // path or one with a single entry throws inside runCatching and leaves the parent null.
    val path = DocumentsContract.findDocumentPath(context.contentResolver, uri)!!.path
    DocumentRef(DocumentsContract.buildDocumentUriUsingTree(uri, path[path.size - 2]), null)
  }.getOrNull())

  private fun query(uri: Uri, column: String): List<String?> =
    runCatching { context.contentResolver.query(uri, arrayOf(column), null as Bundle?, null) }.getOrNull()?.use { cursor ->
      buildList { while (cursor.moveToNext()) add(cursor.getString(cursor.getColumnIndexOrThrow(column))) }
    }.orEmpty()

  private fun column(name: String) = query(uri, name).firstOrNull()

  fun exists() = column(Document.COLUMN_DOCUMENT_ID) != null

  override fun isDirectory() = column(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR

  fun delete() = runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }.getOrDefault(false)

  override fun getFileName(): String? = column(Document.COLUMN_DISPLAY_NAME)

  override fun getPath(): Any = uri

  fun findFile(name: String): DocumentFileNode? = childNodes().firstOrNull { it.fileName == name }

  fun children(): Any = BlockSequence { yieldAll(childNodes()) }

  private fun childNodes(): List<DocumentFileNode> {
    val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
    // Rows with a null ID are dropped, and each child records this URI as its parent, so its
    // getDocument skips the path lookup.
    return query(childrenUri, Document.COLUMN_DOCUMENT_ID).filterNotNull().map { id ->
      DocumentFileNode(context, DocumentsContract.buildDocumentUriUsingTree(uri, id)).also { it.parent = DocumentRef(uri, null) }
    }
  }
}
