/*
 * Calls pause on the engine first, then exports the snapshot on the IO dispatcher and returns the
 * resulting string.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReaderEngineModule.pauseAndExportSnapshot(snapshot: String): String {
  val engine = engine()
  engine.pause()
  return withContext(Dispatchers.IO) { exportSnapshot(snapshot) }
}
