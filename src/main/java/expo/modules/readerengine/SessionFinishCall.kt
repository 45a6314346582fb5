/*
 * Finishes a preparation session on the IO dispatcher: first the coordinator records the outcome,
 * then the running service, if any, is told to finish.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SessionFinishCall(
  private val module: ReaderEngineModule,
  private val id: String,
  private val token: String,
  private val session: String,
  private val outcome: String
) {
  suspend operator fun invoke() = withContext(Dispatchers.IO) {
    PaperPreparationCoordinator.finish(module.context, id, token, session, outcome)
    // The safe call skips this step when no service instance is active.
    PaperPreparationService.active?.finish(id, token, session)
  }
}
