/*
 * Sends a yield control to the preparation coordinator on the IO dispatcher, passing the expected
 * value the coordinator derives from the same id, token and session.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SessionYieldCall(
  private val module: ReaderEngineModule,
  private val id: String,
  private val token: String,
  private val session: String
) {
  suspend operator fun invoke() = withContext(Dispatchers.IO) {
    PaperPreparationCoordinator.control(
      module.context,
      id,
      token,
      "yield",
      PaperPreparationCoordinator.expected(id, token, session)
    )
  }
}
