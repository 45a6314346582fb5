/*
 * Exports diagnostics for the given payload with the module context and returns the result as
 * text.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ReaderEngineModule.exportDiagnostics(payload: String): String {
    // The export runs on the IO dispatcher, off the caller's context.
    return withContext(Dispatchers.IO) {
        PreparationDiagnostics.export(context, payload).toString()
    }
}
