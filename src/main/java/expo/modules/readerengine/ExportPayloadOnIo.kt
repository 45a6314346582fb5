/*
 * Runs runPayload on the IO dispatcher and suspends the caller until its result comes back.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReaderEngineModule.exportPayloadOnIo(payload: String): Any? =
  withContext(Dispatchers.IO) { runPayload(payload) }
