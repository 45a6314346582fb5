package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class JobBeginCall(
  private val module: ReaderEngineModule,
  private val uri: String,
  private val jobId: String
) {
  suspend operator fun invoke() = withContext(Dispatchers.IO) {
    // No expected hash is passed, so the job takes the source without a SHA-256 check.
    AiPageRenderer.beginJob(
      module.context,
      uri,
      expectedSha256 = null,
      jobId = jobId
    ) {
      // Stops the work once the calling coroutine has been cancelled.
      ensureActive()
    }
  }
}
