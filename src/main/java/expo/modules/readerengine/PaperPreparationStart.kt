/*
 * Moves the start of paper preparation onto the IO dispatcher and hands all four arguments to
 * PaperPreparationCoordinator.begin.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReaderEngineModule.beginPaperPreparation(
  id: String,
  token: String,
  title: String,
  session: String
) = withContext(Dispatchers.IO) {
  PaperPreparationCoordinator.begin(context, id, token, title, session)
}
