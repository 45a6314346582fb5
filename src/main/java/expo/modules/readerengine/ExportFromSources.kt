/*
 * Turns a JSON array of two-string arrays into pairs and exports them, together with the snapshot,
 * through LibraryArchive.
 */
package expo.modules.readerengine

import android.net.Uri
import java.io.File
import org.json.JSONArray

internal fun ReaderEngineModule.exportFromSources(
  sources: String,
  snapshot: String,
): String {
  val array = JSONArray(sources)
  val pairs =
    (0 until array.length()).map {
      val source = array.getJSONArray(it)
      Pair(source.getString(0), source.getString(1))
    }
  return if (snapshot.startsWith("file://")) {
    val path = requireNotNull(Uri.parse(snapshot).path)
    LibraryArchive.exportFile(context, File(path), pairs).toString()
  } else {
    LibraryArchive.export(context, snapshot, pairs).toString()
  }
}
