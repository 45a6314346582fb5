/*
 * Runs PDF extraction on the IO dispatcher and settles the promise with the parsed string, or
 * rejects it as PDF_IMPORT.
 */
package expo.modules.readerengine

import expo.modules.kotlin.Promise
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun ReaderEngineModule.extractPdf(
  promise: Promise,
  uri: String,
  title: String,
  parser: String,
  requestId: String
) {
  try {
    val parsed = withContext(Dispatchers.IO) {
      PdfExtractor.extract(context, uri, title, parser) { json ->
        val payload = json.toString()
        // Events are launched rather than awaited, so extraction does not wait for delivery;
        // requestId ties each update to its call.
        scope.launch {
          sendEvent("onDocumentProgress", mapOf("requestId" to requestId, "parsed" to payload))
        }
      }
    }
    promise.resolve(parsed)
  } catch (error: Exception) {
    promise.reject("PDF_IMPORT", error.message, error)
  }
}
