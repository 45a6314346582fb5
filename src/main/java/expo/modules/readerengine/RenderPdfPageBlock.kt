/*
 * Renders one page of the PDF at uri through PdfExtractor on the IO dispatcher and returns
 * whatever that render yields.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RenderPdfPageBlock(private val module: ReaderEngineModule, private val uri: String, private val pageNumber: Int) {
  suspend operator fun invoke() = withContext(Dispatchers.IO) { PdfExtractor.render(module.context, uri, pageNumber) }
}
