/*
 * Ends the rendering job with the given id by calling the renderer on the IO dispatcher.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JobEndCall(
  private val jobId: String
) {
  suspend operator fun invoke() {
    withContext(Dispatchers.IO) { AiPageRenderer.endJob(jobId) }
  }
}
