/*
 * Calls pause on the engine, then runs exportFromSources with the sources JSON and snapshot on the
 * IO dispatcher, returning its string.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReaderEngineModule.pauseAndExportSources(
  sources: String,
  snapshot: String,
): String {
  val engine = engine()
  engine.pause()
  return withContext(Dispatchers.IO) { exportFromSources(sources, snapshot) }
}
