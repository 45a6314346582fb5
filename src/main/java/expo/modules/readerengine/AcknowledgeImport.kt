/*
 * Forwards import acknowledgements to PendingImports, either directly or on the IO dispatcher.
 */
package expo.modules.readerengine

import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

internal fun acknowledgeImport(module: ReaderEngineModule, id: String, sourceUri: String) {
  PendingImports.acknowledge(module.context, id, sourceUri)
}

internal suspend fun acknowledgeImportInBackground(
  module: ReaderEngineModule,
  id: String,
  sourceUri: String
) = withContext(Dispatchers.IO) {
  acknowledgeImport(module, id, sourceUri)
  // Makes the background call's result null whatever acknowledge returns.
  null
}
