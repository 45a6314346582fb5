/*
 * Tests the ReaderEngine module through the Host harness. It covers incoming deliveries of shared
 * or opened PDFs and of text, retained import sources and their duplicate matching, and text
 * extraction with titles, columns, outlines and progress events. It also covers refusals of bad
 * files, the comparison of two parsers, page rendering for single pages and for jobs, and
 * forgetting a document. call returns a value or a failure message; value asserts there was no
 * failure, and failure gives the message or an empty string.
 */
package expo.modules.readerengine

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import examples.Host
import examples.ReaderHostApplication
import examples.SharedFiles
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Documents through ReaderEngine: J2 to J7 and J17, on the PDFs src/test/resources/pdf/make_pdfs.py makes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReaderHostApplication::class)
class DocumentsTest {
  private val output = mutableListOf<String>()
  private val host = Host { output += it }.apply { start() }
  private val columns = File("src/test/resources/pdf/columns.pdf").absoluteFile
  private val outline = File("src/test/resources/pdf/outline.pdf").absoluteFile
  /**
   * A getter, so it is evaluated against the running host's files directory at each use.
   */
  private val documents get() = File(host.application.filesDir, "documents")
  /**
   * The words of the right column; the column test checks each line for whether every word is in
   * this list.
   */
  private val hills = "mountain paths climb through pine forest toward high meadows where goats graze beside cold lakes under grey cliffs and drifting cloud".split(" ")

  @After
  fun end() = host.shutdown()

  private fun call(function: String, vararg arguments: Any?) = host.call("ReaderEngine.$function", JSONArray(arguments.toList()))

  /**
   * A value that is not a String comes back as null.
   */
  private fun value(function: String, vararg arguments: Any?): String? =
    call(function, *arguments).also { assertNull(it.failure) }.value as? String

  /**
   * On success this gives an empty string, so an assertion on an expected message fails instead of
   * throwing.
   */
  private fun failure(function: String, vararg arguments: Any?) = call(function, *arguments).failure.orEmpty()

  /**
   * Arguments are the URI, request id doc-1, a title and the parser name; progress events carry
   * the same request id.
   */
  private fun extract(uri: String, title: String = "") = JSONObject(value("extract", uri, "doc-1", title, "pdfbox")!!)

  private fun texts(page: JSONObject) = page.getJSONArray("spans").let { spans -> (0 until spans.length()).map { spans.getJSONObject(it).getString("text") } }

  /**
   * Extracting a file URI gives back the sourceUri of a retained copy, which compareParsers and
   * the render calls accept where a raw file URI is refused.
   */
  private fun imported(file: File = outline) = extract("file://$file").getString("sourceUri")

  /**
   * Decodes only the bounds, so the width and height are read without pixels.
   */
  private fun pngSize(bytes: ByteArray) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }.let { it.outWidth to it.outHeight }

  private fun send(uri: Uri) = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)

  @Test
  fun takesASharedOrOpenedDeliveryOnce() {
    // A shared PDF raises onIncomingPdf, and takeIncoming hands it out once and then returns null.
    val shared = SharedFiles.share(columns)
    host.deliver(send(shared))
    assertTrue("event onIncomingPdf {}" in output)
    assertEquals(JSONObject().put("kind", "pdf").put("uri", shared.toString()).toString(), value("takeIncoming"))
    assertNull(value("takeIncoming"))

    host.deliver(Intent(Intent.ACTION_VIEW).setDataAndType(shared, "application/pdf"))
    assertEquals(shared.toString(), JSONObject(value("takeIncoming")!!).getString("uri"))
    // The subject is trimmed, so " A note " becomes the title "A note".
    host.deliver(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Rivers carry sand.").putExtra(Intent.EXTRA_SUBJECT, " A note "))
    assertEquals("""{"kind":"text","text":"Rivers carry sand.","title":"A note"}""", value("takeIncoming"))

    // Neither a file URI nor another type is a delivery, and no event is sent for them.
    output.clear()
    // A plain file URI and an image type are both ignored.
    host.deliver(send(Uri.fromFile(columns)))
    host.deliver(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared))
    assertFalse(output.any { it.startsWith("event onIncomingPdf") })
    assertNull(value("takeIncoming"))
  }

  @Test
  fun aRepeatedDeliveryIsNotClaimedTwice() {
    val shared = SharedFiles.share(outline)
    host.deliver(send(shared))
    assertTrue(value("takeIncoming")!!.contains("pdf"))

    // The activity comes back with the same intent after the sharing app's grant has ended.
    SharedFiles.files.remove(shared.path)
    // Nothing is pending, so takeIncoming falls back to the activity's current intent.
    host.activity.intent = send(shared)
    assertNull(value("takeIncoming"))
    // A URI never taken before is claimed from the activity's intent.
    val other = SharedFiles.share(columns)
    host.activity.intent = send(other)
    assertEquals(other.toString(), JSONObject(value("takeIncoming")!!).getString("uri"))

    // On start, the record of taken deliveries is put back in its normal form.
    val preferences = host.application.getSharedPreferences("incoming-pdf-deliveries", Context.MODE_PRIVATE)
    // Seventy distinct 64-digit hex strings; the stored list adds a junk entry and a repeat of the
    // first digest.
    val digests = (1..70).map { "%064x".format(it) }
    preferences.edit().putString("consumed-pdf-delivery-hashes-v1", JSONArray(listOf("junk", digests[0]) + digests).toString()).commit()
    // Runs the module's onCreate hooks directly, as a start would.
    host.modules.getValue("ReaderEngine").declared.onCreate.forEach { it() }
    val deadline = System.currentTimeMillis() + 5_000
    // Dropping junk and the repeat leaves 70 digests, of which the last 64 (digests[6] to
    // digests[69]) are kept.
    val compacted = JSONArray(digests.takeLast(64)).toString()
    // The rewrite may land later, so this polls for up to 5 seconds.
    while (preferences.getString("consumed-pdf-delivery-hashes-v1", null) != compacted && System.currentTimeMillis() < deadline) host.idle(50)
    assertEquals(compacted, preferences.getString("consumed-pdf-delivery-hashes-v1", null))
  }

  @Test
  fun retainsListsMatchesAndAcknowledgesImportSources() {
    // Arguments are the source URI, a title and an import id; the copy is stored as
    // documents/<id>.pdf.
    val first = JSONObject(value("retainImportSource", SharedFiles.share(outline).toString(), "Field notes", "import-1")!!)
    assertEquals("Field notes", first.getString("title"))
    // An empty title falls back to the file name, which is why import-2's title reads outline.pdf.
    value("retainImportSource", "file://$outline", "", "import-2")
    value("retainImportSource", "file://$columns", "", "import-3")
    val uri = { id: String -> "file://${File(documents, "$id.pdf").path}" }
    assertEquals(first.getString("sourceUri"), uri("import-1"))

    val pending = JSONArray(value("pendingImportSources"))
    assertEquals(listOf("import-1", "import-2", "import-3"), (0 until pending.length()).map { pending.getJSONObject(it).getString("id") })
    assertEquals("outline.pdf", pending.getJSONObject(1).getJSONObject("source").getString("title"))
    // import-1 and import-2 are both copies of outline.pdf, so import-2 is the candidate that
    // matches, while import-3 holds columns.pdf and matches nothing.
    assertEquals(uri("import-2"), value("matchingImportSource", uri("import-1"), JSONArray(listOf(uri("import-3"), uri("import-2"))).toString()))
    assertNull(value("matchingImportSource", uri("import-3"), JSONArray(listOf(uri("import-1"))).toString()))
    // The URI being checked must be a retained copy, not the original file.
    assertEquals("ERR_READER_ENGINE: Duplicate checks require a retained private PDF.", failure("matchingImportSource", "file://$outline", "[]"))

    // Acknowledging needs the URI retained for that id; the right pair removes import-3, leaving 2
    // of 3 pending.
    assertEquals("ERR_READER_ENGINE: Import source identity changed.", failure("acknowledgeImportSource", "import-3", uri("import-2")))
    value("acknowledgeImportSource", "import-3", uri("import-3"))
    assertEquals(2, JSONArray(value("pendingImportSources")).length())
    // Ids must be new, and a path-like id is refused.
    assertEquals("ERR_READER_ENGINE: An import with this identity already exists.", failure("retainImportSource", "file://$columns", "", "import-1"))
    assertEquals("ERR_READER_ENGINE: Invalid import identity.", failure("retainImportSource", "file://$columns", "", "../import"))
  }

  @Test
  fun extractsTextWithTitleRulesAndColumnsAndReportsProgress() {
    // The title passed in is not used here; the result takes the file's name.
    val parsed = extract(SharedFiles.share(columns).toString(), "Shared PDF")
    assertEquals("columns.pdf", parsed.getString("title"))
    assertEquals(PdfExtractor.PARSER_VERSION, parsed.getString("parserVersion"))
    val pages = parsed.getJSONArray("pages")
    assertEquals(2, pages.length())
    // The heading, then the left column's ten lines, then the right column's.
    val lines = texts(pages.getJSONObject(0))
    assertEquals("Two Columns of River Notes", lines[0])
    assertEquals(List(10) { false } + List(10) { true }, lines.drop(1).map { line -> line.split(" ").all { it in hills } })
    val progress = output.filter { it.startsWith("event onDocumentProgress ") }.map { JSONObject(it.substringAfter("onDocumentProgress ")) }
    assertTrue(progress.isNotEmpty() && progress.all { it.getString("requestId") == "doc-1" })
    // The parsed field of the last progress event is itself a JSON string, reporting both pages.
    assertEquals(2, JSONObject(progress.last().getString("parsed")).getInt("totalPages"))

    val withOutline = extract("file://$outline")
    assertEquals("outline.pdf", withOutline.getString("title"))
    val entries = withOutline.getJSONArray("pdfOutline")
    // Each entry reads as id, title, page, depth and parent; pdf-outline:0.0 is the first child of
    // pdf-outline:0, at depth 1.
    assertEquals(
      listOf("pdf-outline:0 Chapter One 1 0 null", "pdf-outline:0.0 Herons 2 1 pdf-outline:0", "pdf-outline:1 Chapter Two 3 0 null"),
      (0 until entries.length()).map { entries.getJSONObject(it) }
        .map { "${it.getString("id")} ${it.getString("title")} ${it.getInt("pageNumber")} ${it.getInt("depth")} ${it.optString("parentId", "null")}" },
    )
    // The retained copy's generated name is no title, so the PDF's own title is taken.
    assertEquals("Field Guide to Rivers", extract(withOutline.getString("sourceUri"), "Imported PDF").getString("title"))
  }

  @Test
  fun refusesUnreadableEmptyAndTextlessFiles() {
    // Only the prefix is checked for a missing file.
    assertTrue(failure("extract", "file://${outline.parent}/missing.pdf", "doc-1", "", "pdfbox").startsWith("PDF_IMPORT: "))
    assertEquals("PDF_IMPORT: This file is not a PDF.", failure("extract", "file://${outline.parent}/empty.pdf", "doc-1", "", "pdfbox"))
    // A one-page PDF with no text is built in the cache and refused as a scanned or image PDF.
    val blank = File(host.application.cacheDir, "blank.pdf").apply { PDDocument().use { it.addPage(PDPage()); it.save(this) } }
    assertTrue(failure("extract", "file://$blank", "doc-1", "", "pdfbox").startsWith("PDF_IMPORT: Scanned/image PDF not yet supported."))
  }

  @Test
  fun comparesTheTwoParsers() {
    val report = JSONObject(value("compareParsers", imported())!!)
    val results = report.getJSONArray("results")
    // Results come in parser order, pdfbox then android, and each must see the 3 pages and more
    // than 30 spans and 3000 characters.
    assertEquals(listOf("pdfbox", "android"), (0 until results.length()).map { results.getJSONObject(it).getString("parser") })
    for (index in 0 until results.length()) {
      val result = results.getJSONObject(index)
      assertEquals(3, result.getInt("pages"))
      assertTrue(result.getInt("spans") > 30 && result.getInt("textChars") > 3000)
    }
    assertEquals("ERR_READER_ENGINE: Use an imported local PDF.", failure("compareParsers", "file://$outline"))
  }

  @Test
  fun reportsTheParserVersionThatExtractionWrites() {
    assertEquals(extract("file://$columns").getString("parserVersion"), value("pdfParserVersion"))
  }

  @Test
  fun rendersPageImagesSingleAndInJobs() {
    val source = imported()
    // renderPage returns a file URI to a PNG whose name ends in the page number.
    val page = File(Uri.parse(value("renderPage", source, 1)).path!!)
    assertTrue(page.name.endsWith("-p1.png"))
    assertEquals(1224 to 1584, pngSize(page.readBytes()))
    val input = JSONObject(value("renderPageInput", source, 2)!!)
    assertEquals(2, input.getInt("page"))
    // renderPageInput returns a data URL, whose part after base64, decodes to a PNG of the same
    // size; page 4 is past the last of 3 pages.
    assertEquals(1224 to 1584, pngSize(Base64.decode(input.getString("imageUrl").substringAfter("base64,"), Base64.DEFAULT)))
    assertEquals("ERR_READER_ENGINE: Invalid PDF page number.", failure("renderPageInput", source, 4))

    // The job id comes back as the lowercase hex SHA-256 of outline.pdf, so the retained copy must
    // be byte-for-byte the original.
    val sha256 = MessageDigest.getInstance("SHA-256").digest(outline.readBytes()).joinToString("") { "%02x".format(it) }
    assertEquals(sha256, value("beginPageInputJob", "job-1", source))
    // Pages of a job may be requested in any order, here 1 and then 3.
    assertEquals(listOf(1, 3), listOf(1, 3).map { JSONObject(value("renderJobPageInput", "job-1", it)!!).getInt("page") })
    assertEquals("ERR_READER_ENGINE: Invalid PDF page number.", failure("renderJobPageInput", "job-1", 4))
    value("endPageInputJob", "job-1")
    assertEquals("ERR_READER_ENGINE: AI page job is closed.", failure("renderJobPageInput", "job-1", 1))
  }

  @Test
  fun forgetsADocumentAndResetsTheEngine() {
    val source = imported()
    // Builds one plan unit with paragraph p1, the given text and a single token starting at 0.
    val unit = { id: String, text: String -> JSONObject().put("id", id).put("paragraphId", "p1").put("text", text).put("tokenStarts", JSONArray(listOf(0))) }
    value("installPlan", JSONObject().put("documentId", "doc-1").put("title", "Rivers").put("revision", "r1").put("language", "en")
      .put("units", JSONArray(listOf(unit("u1", "Chapter One."), unit("u2", "Rivers flow.")))).toString())
    // Unit index 1 is u2, the second unit.
    value("seekToUnit", "doc-1", 1)
    assertEquals("u2", JSONObject(value("getCheckpoint", "doc-1")!!).getString("unitId"))
    // Cached speech files for doc-1 (a) and doc-2 (b), so forgetting can be checked to remove only
    // doc-1's pair.
    val speech = File(host.application.cacheDir, "speech").apply { mkdirs() }
    for ((key, document) in listOf("a" to "doc-1", "b" to "doc-2")) {
      File(speech, "$key.json").writeText(JSONObject().put("documentId", document).toString())
      File(speech, "$key.wav").writeBytes(ByteArray(64))
    }
    value("beginPageInputJob", "job-1", source)

    // Forgetting deletes the retained PDF, the checkpoint and doc-1's speech files, clears the
    // current document and closes any page job open on it.
    value("forgetDocument", "doc-1", source)
    assertFalse(File(Uri.parse(source).path!!).exists())
    // The module returns the text null, not a missing value.
    assertEquals("null", value("getCheckpoint", "doc-1"))
    assertEquals(listOf("b.json", "b.wav"), speech.list()!!.sorted())
    assertEquals("", JSONObject(value("getState")!!).getString("documentId"))
    assertEquals("ERR_READER_ENGINE: AI page job is closed.", failure("renderJobPageInput", "job-1", 1))
  }
}
