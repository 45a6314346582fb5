/*
 * Drives library export and import, backup save and share, start-up pruning and diagnostics export
 * through the host's ReaderEngine and LibraryBackupTransfer calls. library() writes each document
 * as the example PDF plus a line naming its id, so no two files are equal. It also stores a
 * checkpoint whose unit index is the document's position. snapshot() and uri() describe those same
 * files, so results can be compared byte for byte. Each test starts the host itself and end()
 * shuts it down. The pruning test creates its files before start() so that start-up sees them.
 */
package expo.modules.readerengine

import android.content.Context
import android.net.Uri
import examples.Host
import examples.ReaderHostApplication
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Library archives: export (J26), import (J27), save and share (J28), preparation diagnostics (J11). */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReaderHostApplication::class)
class LibraryArchiveTest {
  /**
   * Collects each line the host emits; the backup tests search these lines for the picker and
   * chooser intents.
   */
  private val output = mutableListOf<String>()
  private val host = Host { output += it }
  /**
   * These are getters, so each read goes through the host's application at that moment.
   */
  private val context get() = host.application
  private val documents get() = File(context.filesDir, "documents")
  private val playback get() = context.getSharedPreferences("playback", Context.MODE_PRIVATE)
  private val pdf = File("examples/library-document.pdf").readBytes()

  @After
  fun end() = host.shutdown()

  /**
   * A name without a dot becomes a ReaderEngine function, while a dotted name such as
   * LibraryBackupTransfer.save is used as given.
   */
  private fun call(function: String, vararg arguments: Any?) =
    host.call(function.takeIf { '.' in it } ?: "ReaderEngine.$function", JSONArray(arguments.toList()))

  private fun checkpoint(unit: Int) = JSONObject().put("unitIndex", unit).put("offset", 0).toString()

  /** Documents as the app keeps them: a PDF in the documents folder and a checkpoint each. */
  private fun library(vararg ids: String) = ids.forEachIndexed { unit, id ->
    File(documents.apply { mkdirs() }, "$id.pdf").writeBytes(pdf + "% $id\n".toByteArray())
    // For doc-alpha and doc-beta the unit indexes are 0 and 1, which is why doc-beta's exported
    // checkpoint equals checkpoint(1).
    playback.edit().putString(id, checkpoint(unit)).commit()
  }

  private fun uri(id: String) = Uri.fromFile(File(documents, "$id.pdf")).toString()

  private fun source(id: String) = JSONObject().put("sourceUri", uri(id)).toString()

  /**
   * Each document entry carries the same sourceUri JSON under both data and source.
   */
  private fun snapshot(vararg ids: String) = JSONObject()
    .put("documents", JSONArray(ids.map { JSONObject().put("id", it).put("data", source(it)).put("source", source(it)) })).toString()

  private fun playing() = JSONObject(call("getState").value as String).getBoolean("playing")

  private fun export(vararg ids: String) = JSONObject(call("exportLibrary", snapshot(*ids)).value as String)

  private fun manifest(archive: File) = ZipFile(archive).use { zip -> JSONObject(zip.getInputStream(zip.getEntry("manifest.json")).reader().readText()) }

  @Test
  fun exportsThePausedLibraryAndImportsItBack() {
    host.start()
    library("doc-alpha", "doc-beta")
    // Twenty token starts, 7 apart (0, 7, …, 133), one for each seven-character "Alpha. " repeat.
    val unit = JSONObject().put("id", "u1").put("order", 0).put("paragraphId", "p1").put("text", "Alpha. ".repeat(20).trim()).put("tokenStarts", JSONArray((0 until 20).map { it * 7 }))
    call("installPlan", JSONObject().put("documentId", "doc-alpha").put("title", "Alpha").put("revision", "r1").put("language", "en")
      .put("units", JSONArray(listOf(unit))).toString())
    call("play")
    assertTrue(playing())

    val export = export("doc-alpha", "doc-beta")
    // Exporting stops the playback started above.
    assertFalse(playing())
    val archive = File(export.getString("path"))
    // The reported sha256 must equal a hash computed from the archive on disk.
    assertEquals(LibraryArchive.hash(archive), export.getString("sha256"))
    assertEquals(2, export.getInt("pdfCount"))
    assertEquals(checkpoint(1), manifest(archive).getJSONObject("checkpoints").getString("doc-beta"))

    // Captured before clearing, so the restore can be compared with it.
    val checkpoints = playback.all
    documents.deleteRecursively()
    playback.edit().clear().commit()
    // The import restores the PDFs and returns the checkpoints. Those checkpoints are then written
    // through restoreLibraryCheckpoints for the listed ids.
    val restored = JSONObject(call("importLibrary", "file://$archive").value as String)
    assertArrayEquals(pdf + "% doc-beta\n".toByteArray(), File(documents, "doc-beta.pdf").readBytes())
    val documentIds = """["doc-alpha","doc-beta"]"""
    assertEquals(null, call("restoreLibraryCheckpoints", restored.getJSONObject("checkpoints").toString(), documentIds).failure)
    assertEquals(checkpoints, playback.all)

    // Staging returns id and URI pairs for the PDFs, plus a path to a file that holds the manifest
    // JSON.
    val staged = JSONObject(call("importLibraryToFile", "file://$archive").value as String)
    assertEquals(JSONArray(listOf(JSONArray(listOf("doc-alpha", uri("doc-alpha"))), JSONArray(listOf("doc-beta", uri("doc-beta"))))).toString(),
      staged.getJSONArray("sources").toString())
    assertEquals(manifest(archive).toString(), JSONObject(File(Uri.parse(staged.getString("path")).path!!).readText()).toString())
  }

  @Test
  fun exportsTheGivenSourcesAndRefusesOthers() {
    host.start()
    library("doc-alpha", "doc-beta")
    // The snapshot file lies in the cache folder; the same snapshot under filesDir is refused
    // below as invalid.
    val snapshotFile = File(context.cacheDir, "library-export-1.json").apply { writeText(snapshot("doc-alpha", "doc-beta")) }
    val sources = JSONArray(listOf(JSONArray(listOf("doc-alpha", uri("doc-alpha"))))).toString()

    // Only the listed sources are exported, so the manifest has one checkpoint even though the
    // snapshot names two documents.
    val export = JSONObject(call("exportLibraryWithSources", "file://$snapshotFile", sources).value as String)
    assertEquals(1, export.getInt("documentCount"))
    assertEquals(listOf("doc-alpha"), manifest(File(export.getString("path"))).getJSONObject("checkpoints").keys().asSequence().toList())

    val outside = File(context.filesDir, "library-export-2.json").apply { writeText(snapshot("doc-alpha")) }
    assertEquals("ERR_READER_ENGINE: Invalid library snapshot file.", call("exportLibraryWithSources", "file://$outside", sources).failure)
    // A source URI that points at a file outside the documents folder is reported as a missing
    // PDF.
    val elsewhere = JSONArray(listOf(JSONArray(listOf("doc-alpha", "file://$outside")))).toString()
    assertEquals("ERR_READER_ENGINE: A library PDF is missing.", call("exportLibraryWithSources", snapshot("doc-alpha"), elsewhere).failure)
  }

  @Test
  fun refusesWhatIsNoArchiveOrDoesNotMatchIt() {
    host.start()
    library("doc-alpha")
    val archive = File(export("doc-alpha").getString("path"))
    // A plain PDF given as the archive is refused.
    assertTrue(call("importLibrary", "file://${File("examples/library-document.pdf").absolutePath}").failure!!.startsWith("ERR_READER_ENGINE"))

    val altered = File(context.cacheDir, "altered.zip")
    // Copies every entry but appends a line to each PDF, so the PDFs no longer match what the
    // manifest records for them.
    ZipFile(archive).use { source ->
      ZipOutputStream(altered.outputStream()).use { target ->
        source.entries().asSequence().forEach { entry ->
          target.putNextEntry(ZipEntry(entry.name))
          target.write(source.getInputStream(entry).readBytes() + if (entry.name.endsWith(".pdf")) "%changed\n".toByteArray() else ByteArray(0))
          target.closeEntry()
        }
      }
    }
    assertEquals("ERR_READER_ENGINE: Library archive integrity check failed.", call("importLibrary", "file://$altered").failure)

    // Once the local doc-alpha.pdf differs from the archived copy, import refuses to overwrite it.
    File(documents, "doc-alpha.pdf").appendText("% edited since\n")
    assertEquals("ERR_READER_ENGINE: A different PDF already uses this filename.", call("importLibrary", "file://$archive").failure)

    // doc-other is not in the id list, so the whole restore fails. doc-alpha keeps checkpoint 0
    // and does not take 5.
    val checkpoints = JSONObject().put("doc-alpha", checkpoint(5)).put("doc-other", checkpoint(1)).toString()
    assertEquals("ERR_READER_ENGINE: Unknown checkpoint ID.", call("restoreLibraryCheckpoints", checkpoints, """["doc-alpha"]""").failure)
    assertEquals(checkpoint(0), playback.getString("doc-alpha", null))
  }

  @Test
  fun prunesOldExportsOnStart() {
    val now = System.currentTimeMillis()
    val day = 24L * 60 * 60 * 1_000
    val transfer = File(context.getExternalFilesDir(null), "library-transfer").apply { mkdirs() }
    val diagnostics = context.getExternalFilesDir("paper-diagnostics")!!
    // Writes a file and sets its modification time age milliseconds in the past.
    fun file(directory: File, name: String, age: Long) = File(directory, name).apply { writeText(name); setLastModified(now - age) }
    // After start, the three newest library-NN.zip exports (1 to 3 minutes old) remain and the
    // fourth is deleted. A partial file remains at one minute old but not at two days. notes.txt
    // remains despite its 30 days. Diagnostics are deleted at eight days but kept at six.
    val newest = (1..3).map { file(transfer, "library-0$it.zip", it * 60_000L) }
    val fourth = file(transfer, "library-04.zip", 4 * 60_000L)
    val stalePartial = file(transfer, "library-05.zip.partial", 2 * day)
    val freshPartial = file(transfer, "library-06.zip.partial", 60_000L)
    val other = file(transfer, "notes.zip", 30 * day)
    val oldDiagnostics = file(diagnostics, "paper-0a.json", 8 * day)
    val recentDiagnostics = file(diagnostics, "paper-0b.json", 6 * day)

    host.start()

    assertTrue((newest + freshPartial + other + recentDiagnostics).all { it.exists() })
    assertFalse(fourth.exists() || stalePartial.exists() || oldDiagnostics.exists())
  }

  @Test
  fun savesAndSharesAVerifiedBackup() {
    host.start()
    library("doc-alpha")
    val export = export("doc-alpha")
    val path = export.getString("path")
    val hash = export.getString("sha256")

    // The save call stays pending while the picker is open. Stepping a cancelled result settles it
    // with cancelled true.
    val cancelled = call("LibraryBackupTransfer.save", path, hash)
    assertTrue(output.any { it.startsWith("activity android.intent.action.CREATE_DOCUMENT type=application/zip") })
    host.step("result 59431 cancelled")
    assertEquals(mapOf("cancelled" to true), cancelled.value)

    val destination = Uri.parse("content://documents.example/backup.zip")
    // Registers the destination with the host, so the saved bytes can be read back through
    // contentResolver.
    host.serveDocument(destination)
    val saved = call("LibraryBackupTransfer.save", path, hash)
    // A second save while the first picker is pending is refused at once.
    assertEquals("BACKUP_SAVE: A backup destination picker is already open.", call("LibraryBackupTransfer.save", path, hash).failure)
    host.step("result 59431 ok $destination")
    repeat(100) { if (!saved.settled) host.idle(50) }
    assertEquals(mapOf("cancelled" to false), saved.value)
    assertArrayEquals(File(path).readBytes(), context.contentResolver.openInputStream(destination)!!.readBytes())

    assertEquals(null, call("LibraryBackupTransfer.share", path, hash).failure)
    // Takes the stream URI from the last chooser line. Its authority is the app's backup provider,
    // and its contents equal the archive.
    val shared = Uri.parse(Regex("""\[android.intent.action.SEND .*android.intent.extra.STREAM=(\S+)]""").find(output.last { "CHOOSER" in it })!!.groupValues[1])
    assertEquals("ca.audioreading.librarybackup", shared.authority)
    assertArrayEquals(File(path).readBytes(), context.contentResolver.openInputStream(shared)!!.readBytes())

    // share compares the file with the hash it is given and refuses a different one.
    assertEquals("BACKUP_SHARE: Backup changed before transfer.", call("LibraryBackupTransfer.share", path, "0".repeat(64)).failure)
    val copy = File(context.cacheDir, File(path).name).apply { writeBytes(File(path).readBytes()) }
    // A byte-identical copy kept outside the export location is refused even with the right hash.
    assertEquals("BACKUP_SAVE: Use a generated library backup.", call("LibraryBackupTransfer.save", copy.path, hash).failure)
  }

  @Test
  fun exportsPreparationDiagnostics() {
    host.start()
    val payload = JSONObject().put("version", 1).put("documentId", "doc-alpha").put("source", JSONObject().put("id", "doc-alpha"))
      .put("failure", JSONObject().put("message", "The voice stopped answering."))

    // The payload is written unchanged into the external paper-diagnostics folder.
    val export = JSONObject(call("exportPaperPreparation", payload.toString()).value as String)
    val file = File(export.getString("path"))
    assertEquals(File(context.getExternalFilesDir("paper-diagnostics"), file.name), file)
    assertEquals(payload.toString(), file.readText())

    // The source id must match documentId, and a field outside the expected set is refused.
    val other = JSONObject(payload.toString()).put("source", JSONObject().put("id", "doc-beta")).toString()
    assertEquals("ERR_READER_ENGINE: Document identity mismatch", call("exportPaperPreparation", other).failure)
    val extra = JSONObject(payload.toString()).put("notes", "more").toString()
    assertEquals("ERR_READER_ENGINE: Unexpected diagnostics field", call("exportPaperPreparation", extra).failure)
  }
}
