/*
 * Removes a document and all its local traces. If the engine is playing that document, it is
 * paused and swapped for an empty placeholder document. The document's saved playback entry is
 * also removed. Then, on the IO dispatcher, the code clears the renderer cache, deletes the source
 * file and deletes any cached speech for the document.
 */
package expo.modules.readerengine

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun clearDocument(module: ReaderEngineModule, id: String, sourceUri: String): Unit? {
  val engine = module.engine()
  if (engine.state().optString("documentId") == id) {
    engine.pause()
    engine.install(JSONObject().put("documentId", "").put("title", "Reader").put("revision", "").put("units", JSONArray()))
  }
  module.context.getSharedPreferences("playback", Context.MODE_PRIVATE).edit().remove(id).apply()
  return withContext(Dispatchers.IO) {
    AiPageRenderer.invalidateSource(sourceUri)
    val source = File(Uri.parse(sourceUri).path.orEmpty())
    val sourceCanonical = source.canonicalPath
    // The trailing separator keeps a sibling folder such as "documents-old" from matching the
    // prefix. Files outside the app's documents folder are never deleted.
    val documentsCanonical = File(module.context.filesDir, "documents").canonicalPath + File.separator
    if (sourceCanonical.startsWith(documentsCanonical)) source.delete()
    val speechDir = File(module.context.cacheDir, "speech")
    // Speech is cached as a json and wav pair that share a name. Metadata that can't be read is
    // skipped. If the folder is missing, listFiles gives null and the function returns null.
    speechDir.listFiles()?.filter { it.extension == "json" }?.forEach { metadata ->
      try {
        if (JSONObject(metadata.readText()).optString("documentId") == id) {
          File(speechDir, "${metadata.nameWithoutExtension}.wav").delete()
          metadata.delete()
        }
      } catch (_: Exception) {
      }
    }
  }
}
