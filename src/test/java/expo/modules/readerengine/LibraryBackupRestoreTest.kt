/*
 * Restores the example backup in stages through LibraryBackupTransfer. stageRestore unpacks and
 * checks the archive and returns a token. installRestore writes the PDFs and the checkpoints for
 * the given ids. discardRestore removes the staged copy. The host is started for each test
 * instance and shut down in end(). The backup is the file in examples, so the expected ids, file
 * names and source count come from its contents.
 */
package expo.modules.readerengine

import android.content.Context
import examples.Host
import examples.ReaderHostApplication
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J29: merge-restore a backup through LibraryBackupTransfer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReaderHostApplication::class)
class LibraryBackupRestoreTest {
  private val host = Host {}.apply { start() }
  private val backup = File("examples/library-backup.zip").absoluteFile

  @After
  fun end() = host.shutdown()

  private fun call(function: String, vararg arguments: Any?) =
    host.call("LibraryBackupTransfer.$function", JSONArray(arguments.toList()))

  private fun checkpoint(unit: Int) = JSONObject().put("unitIndex", unit).put("offset", 0).toString()

  @Test
  fun stagesInstallsAndDiscardsABackup() {
    // The token names the staging folder under library-merge. It also prefixes the installed file
    // names, as in restore-<token>-alpha.pdf.
    val staged = JSONObject(call("stageRestore", "file://$backup").value as String)
    val token = staged.getString("token")
    assertEquals(2, staged.getJSONArray("sources").length())

    val install = call("installRestore", token, """["doc-alpha","doc-beta"]""", JSONObject().put("doc-alpha", checkpoint(2)).toString())
    assertEquals(null, install.failure)
    val documents = File(host.application.filesDir, "documents")
    assertTrue(File(documents, "restore-$token-alpha.pdf").isFile && File(documents, "restore-$token-beta.pdf").isFile)
    val playback = host.application.getSharedPreferences("playback", Context.MODE_PRIVATE)
    assertEquals(checkpoint(2), playback.getString("doc-alpha", null))

    // Given the staged sources, sourceIdentities must return the same identities that staging
    // reported.
    val identities = JSONObject(call("sourceIdentities", staged.getJSONArray("sources").toString()).value as String)
    assertEquals(staged.getJSONObject("identities").toString(), identities.toString())

    assertEquals(null, call("discardRestore", token).failure)
    assertFalse(File(host.application.filesDir, "library-merge/$token").exists())
    // Discarding the same token a second time fails with a BACKUP_CLEANUP category.
    assertTrue(call("discardRestore", token).failure!!.startsWith("BACKUP_CLEANUP"))
  }

  @Test
  fun refusesMissingAndAlteredBackups() {
    assertTrue(call("stageRestore", "file://${backup.parent}/missing.zip").failure!!.startsWith("BACKUP_RESTORE"))

    // Same entries, but one PDF no longer matches the size and hash its manifest lists.
    val altered = File(host.application.cacheDir, "altered.zip")
    // Copies every entry, appending a line only to documents/beta.pdf.
    ZipFile(backup).use { source ->
      ZipOutputStream(altered.outputStream()).use { target ->
        source.entries().asSequence().forEach { entry ->
          target.putNextEntry(java.util.zip.ZipEntry(entry.name))
          val bytes = source.getInputStream(entry).readBytes()
          target.write(if (entry.name == "documents/beta.pdf") bytes + "%changed\n".toByteArray() else bytes)
          target.closeEntry()
        }
      }
    }
    assertEquals("BACKUP_RESTORE: Backup integrity check failed.", call("stageRestore", "file://$altered").failure)
    // Failed staging leaves no folder under library-merge.
    assertEquals(0, File(host.application.filesDir, "library-merge").list()!!.size)
  }

  @Test
  fun keepsProgressThatDiffersFromTheBackup() {
    val playback = host.application.getSharedPreferences("playback", Context.MODE_PRIVATE)
    // Current progress at unit 7 differs from the backup's unit 2. The install is therefore
    // refused, unit 7 is kept, and no PDF is installed.
    playback.edit().putString("doc-alpha", checkpoint(7)).commit()
    val token = JSONObject(call("stageRestore", "file://$backup").value as String).getString("token")

    val install = call("installRestore", token, """["doc-alpha"]""", JSONObject().put("doc-alpha", checkpoint(2)).toString())

    assertEquals("BACKUP_COMMIT: A restored checkpoint conflicts with current progress.", install.failure)
    assertEquals(checkpoint(7), playback.getString("doc-alpha", null))
    assertFalse(File(host.application.filesDir, "documents/restore-$token-alpha.pdf").exists())
  }
}
