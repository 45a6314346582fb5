/*
 * Finds an import identity for a URI among the candidates on the IO dispatcher, or null.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReaderEngineModule.findPdfImportIdentity(uri: String, candidates: String): String? =
    withContext(Dispatchers.IO) { PdfImportIdentity.find(context, uri, candidates) }
