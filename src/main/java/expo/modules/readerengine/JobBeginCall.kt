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
    // Password is always null here, so only documents that open without one can begin a job.
    AiPageRenderer.beginJob(
      module.context,
      uri,
      password = null,
      jobId = jobId
    ) {
      // Stops the work once the calling coroutine has been cancelled.
      ensureActive()
    }
  }
}
