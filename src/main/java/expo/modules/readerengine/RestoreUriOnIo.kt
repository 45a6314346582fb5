/*
 * Moves restoreUri onto the IO dispatcher and suspends the caller until it returns its result.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReaderEngineModule.restoreUriOnIo(uri: String): Any? =
  withContext(Dispatchers.IO) { restoreUri(uri) }
