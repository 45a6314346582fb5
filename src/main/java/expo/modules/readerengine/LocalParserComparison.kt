/*
 * Runs the local PDF extractor once per parser name on an already imported document and returns a
 * JSON report of timing, page, span and character counts without any document text. The path is
 * checked first; a file outside the app's documents folder is reported through Checker.fail and
 * yields null. Parsers run one after another on the IO dispatcher, so timings do not overlap.
 */
package expo.modules.readerengine

import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import unnamed.Checker

internal suspend fun ReaderEngineModule.compareLocalParsers(uri: String): String? = withContext(Dispatchers.IO) {
  val file = File(Uri.parse(uri).path.orEmpty())
  val canonical = file.canonicalPath
  // The trailing separator stops a sibling folder such as "documents2" from passing the prefix
  // check against "documents".
  val imported = File(context.filesDir, "documents").canonicalPath + File.separator
  if (!canonical.startsWith(imported)) { Checker.fail("Use an imported local PDF."); return@withContext null }
  val results = JSONArray()
  for (parser in listOf("pdfbox", "android")) {
    // The elapsed time also covers parsing the returned JSON and counting its spans.
    val started = SystemClock.elapsedRealtime()
    try {
      val parsed = JSONObject(PdfExtractor.extract(context, uri, "Local parser comparison", parser))
      val pages = parsed.getJSONArray("pages")
      var spans = 0
      var zeroGeometry = 0
      var characters = 0
      for (pageIndex in 0 until pages.length()) {
        val pageSpans = pages.getJSONObject(pageIndex).getJSONArray("spans")
        for (spanIndex in 0 until pageSpans.length()) {
          val span = pageSpans.getJSONObject(spanIndex)
          spans++
          characters += span.getString("text").length
          // A span counts here if either side is not positive, e.g. width 12.0 with height 0.0.
          if (span.getDouble("width") <= 0.0 || span.getDouble("height") <= 0.0) zeroGeometry++
        }
      }
      results.put(JSONObject()
        .put("parser", parser)
        .put("elapsedMs", SystemClock.elapsedRealtime() - started)
        .put("pages", pages.length())
        .put("spans", spans)
        .put("zeroGeometrySpans", zeroGeometry)
        .put("textChars", characters)
        // Post-extraction native-heap allocation only. This is not a peak or exhaustive memory metric.
        .put("nativeHeapAllocatedBytes", Debug.getNativeHeapAllocatedSize()))
    } catch (error: Exception) {
      // An exception only marks this parser's entry, so the next parser still runs.
      results.put(JSONObject().put("parser", parser).put("error", error.message))
    }
  }
  JSONObject()
    .put("device", Build.MODEL)
    .put("android", Build.VERSION.RELEASE)
    .put("results", results)
    .put("note", "Local comparison only. No document text included. Sequential timings and post-extraction allocation are not peak-memory or exhaustive quality measurements.")
    .toString()
}
