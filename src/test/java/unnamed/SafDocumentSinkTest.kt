/*
 * Tests SafDocumentSink against a small documents provider backed by a folder under filesDir.
 * SafDocumentSinkTest registers the provider under its authority, builds in and out folders that
 * each hold an a.txt, and addresses documents as tree URIs rooted at "root". openOutput either
 * returns a PendingFile or throws FileConflictException with a code. moveTo then carries the
 * source into that pending output through the provider's move.
 */
package unnamed

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A documents provider over a folder; a document's id is its path below the folder. */
class FolderDocumentsProvider : DocumentsProvider() {
  /**
   * Every document id is resolved below this folder.
   */
  private val folder get() = File(context!!.filesDir, "docs")
  private fun file(id: String) = File(folder, id)

  override fun onCreate() = true

  /**
   * Returns an empty cursor: no roots are listed.
   */
  override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))

  override fun queryDocument(id: String, projection: Array<out String>?): Cursor = rows(listOf(id))

  /**
   * Child ids are the parent id plus each name, sorted, so listings come out in a stable order.
   */
  override fun queryChildDocuments(parentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
    rows(file(parentId).list().orEmpty().sorted().map { "$parentId/$it" })

  /**
   * Ids whose file is missing are skipped, so querying a deleted document gives an empty cursor.
   */
  private fun rows(ids: List<String>) = MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
    Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS)).apply {
    ids.map(::file).filter { it.exists() }.forEach { f ->
      addRow(arrayOf(f.relativeTo(folder).path, f.name, if (f.isDirectory) Document.MIME_TYPE_DIR else "text/plain",
        Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_MOVE))
    }
  }

  override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))

  override fun deleteDocument(id: String) {
    // Deleting a folder removes its contents too.
    file(id).deleteRecursively()
  }

  /**
   * The document keeps its name under the target parent; check throws when the rename fails, and
   * the new id is returned.
   */
  override fun moveDocument(id: String, sourceParentId: String, targetParentId: String): String {
    val name = file(id).name
    check(file(id).renameTo(file("$targetParentId/$name")))
    return "$targetParentId/$name"
  }

  /**
   * The trailing slash keeps "root/in" from counting as a parent of "root/input".
   */
  override fun isChildDocument(parentId: String, id: String) = id.startsWith("$parentId/")

  /**
   * Lists every prefix of the id: "root/out/a.txt" yields "root", "root/out" and "root/out/a.txt".
   */
  override fun findDocumentPath(parentId: String?, id: String): DocumentsContract.Path {
    val parts = id.split('/')
    return DocumentsContract.Path(null, parts.indices.map { parts.subList(0, it + 1).joinToString("/") })
  }
}

@RunWith(RobolectricTestRunner::class)
class SafDocumentSinkTest {
  private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
  private val root = File(context.filesDir, "docs/root")
  private val tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")

  init {
    // Registers the provider under AUTHORITY so content resolver calls from the sink reach it.
    Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
      authority = AUTHORITY
      exported = true
      grantUriPermissions = true
      readPermission = Manifest.permission.MANAGE_DOCUMENTS
      writePermission = Manifest.permission.MANAGE_DOCUMENTS
    })
    // out/a.txt already exists, which gives the first test a name clash to resolve.
    File(root, "in").mkdirs()
    File(root, "out").mkdirs()
    File(root, "in/a.txt").writeText("alpha")
    File(root, "out/a.txt").writeText("old")
  }

  /**
   * Document ids carry the "root/" prefix that the tree URI points at.
   */
  private fun node(id: String) = DocumentFileNode(context, DocumentsContract.buildDocumentUriUsingTree(tree, "root/$id"))

  /**
   * Returns the code of the expected FileConflictException and fails the test if none is thrown.
   */
  private fun conflictCode(block: () -> Unit): Int {
    try {
      block()
    } catch (e: FileConflictException) {
      return e.code
    }
    fail("no conflict")
    return 0
  }

  @Test
  fun movesADocumentIntoAFolderAfterClearingTheWay() {
    val source = node("in/a.txt")
    val destination = SafDocumentSink(node("out"), context)
    // With the first option false, a name already taken inside the folder raises code 15 and the
    // existing file is left alone.
    assertEquals(15, conflictCode { destination.openOutput(source, TransferOptions(false, true)) })
    assertTrue(File(root, "out/a.txt").exists())

    // With the first option true, the clashing file is deleted and the output is marked as lying
    // inside the folder.
    val output = destination.openOutput(source, TransferOptions(true, true)) as PendingFile
    assertTrue(output.inside)
    assertFalse(File(root, "out/a.txt").exists())

    // The move lands under the new id root/out/a.txt and carries the source's content across.
    val moved = SafDocumentSink(source, context).moveTo(output)!!
    assertEquals("root/out/a.txt", DocumentsContract.getDocumentId(moved))
    assertEquals("alpha", File(root, "out/a.txt").readText())
    assertFalse(File(root, "in/a.txt").exists())
  }

  @Test
  fun replacesTheTargetItselfWithoutCreateDirectories() {
    // Here the target is the file itself, so it is deleted and the output is not inside it.
    val output = SafDocumentSink(node("out/a.txt"), context).openOutput(node("in/a.txt"), TransferOptions(true, false)) as PendingFile
    assertFalse(output.inside)
    assertFalse(File(root, "out/a.txt").exists())
    SafDocumentSink(node("in/a.txt"), context).moveTo(output)
    assertEquals("alpha", File(root, "out/a.txt").readText())
  }

  @Test
  fun refusesSelfReplacementAndMissingFolders() {
    // The source is the target, or lies inside the folder being replaced.
    assertEquals(16, conflictCode { SafDocumentSink(node("in/a.txt"), context).openOutput(node("in/a.txt"), TransferOptions(true, false)) })
    assertEquals(16, conflictCode { SafDocumentSink(node("in"), context).openOutput(node("in/a.txt"), TransferOptions(true, false)) })
    assertTrue(File(root, "in/a.txt").exists())
    // A missing target takes only a folder, and only when its parent exists.
    assertEquals(17, conflictCode { SafDocumentSink(node("new"), context).openOutput(node("in/a.txt"), TransferOptions(false, true)) })
    // A folder source into a missing target whose parent exists gives an output that is not inside
    // the target.
    val output = SafDocumentSink(node("new"), context).openOutput(node("in"), TransferOptions(false, true)) as PendingFile
    assertFalse(output.inside)
    assertEquals(17, conflictCode { SafDocumentSink(node("gone/new"), context).openOutput(node("in"), TransferOptions(false, true)) })
  }

  private companion object {
    const val AUTHORITY = "ca.audioreading.test.documents"
  }
}
