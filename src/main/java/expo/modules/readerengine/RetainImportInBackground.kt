/*
 * Runs PdfExtractor.retainImportSource on the IO dispatcher and returns whatever it returns.
 */
package expo.modules.readerengine

import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

internal suspend fun retainImportInBackground(
  module: ReaderEngineModule,
  uri: String,
  title: String,
  id: String
) = withContext(Dispatchers.IO) {
  PdfExtractor.retainImportSource(module.context, uri, title, id)
}
