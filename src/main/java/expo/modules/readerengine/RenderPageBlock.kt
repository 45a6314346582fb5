/*
 * Renders one page of the document at uri to PNG on the IO dispatcher and returns a JSON string
 * holding the rendered page value and the image.
 */
package expo.modules.readerengine

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class RenderPageBlock(private val module: ReaderEngineModule, private val uri: String, private val pageNumber: Int) {
  suspend operator fun invoke() = withContext(Dispatchers.IO) {
    val rendered = AiPageRenderer.render(module.context, uri, pageNumber)
    // The result looks like {"page":…,"imageUrl":"data:image/png;base64,…"}; NO_WRAP keeps line
    // breaks out of the base64 text so the data URL stays one string.
    JSONObject()
      .put("page", rendered.page)
      .put("imageUrl", "data:image/png;base64," + Base64.encodeToString(rendered.png, Base64.NO_WRAP))
      .toString()
  }
}
