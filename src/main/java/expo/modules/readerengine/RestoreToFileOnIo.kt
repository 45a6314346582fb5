/*
 * Runs restoreToFileUri on the IO dispatcher and suspends until its result string returns.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReaderEngineModule.restoreToFileOnIo(uri: String): Any? =
  withContext(Dispatchers.IO) { restoreToFileUri(uri) }
