/*
 * Renders one page of an open job on the IO dispatcher and returns a JSON string with the page
 * value and the PNG bytes as a base64 data URL; the cancellation check passed to the renderer lets
 * it stop early.
 */
package expo.modules.readerengine

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class PageRenderCall(
  private val module: ReaderEngineModule,
  private val jobId: String,
  private val pageNumber: Int
) {
  suspend operator fun invoke(): String = withContext(Dispatchers.IO) {
    val rendered = AiPageRenderer.renderJob(
      module.context,
      jobId,
      pageNumber
    ) {
      // Stops the work once the calling coroutine has been cancelled.
      ensureActive()
    }
    // NO_WRAP keeps the base64 text free of line breaks, so the data URL stays one unbroken
    // string.
    JSONObject()
      .put("page", rendered.page)
      .put(
        "imageUrl",
        "data:image/png;base64," + Base64.encodeToString(rendered.png, Base64.NO_WRAP)
      )
      .toString()
  }
}
