package expo.modules.readerengine

import android.net.Uri
import java.io.File
import org.json.JSONArray

internal fun ReaderEngineModule.exportFromSources(
  sources: String,
  snapshot: String,
): String {
  val arr = JSONArray(sources)
  val pairs =
    (0 until arr.length()).map {
      // Each entry needs at least two items; any extra items are ignored.
      val s = arr.getJSONArray(it)
      Pair(s.getString(0), s.getString(1))
    }
  return if (snapshot.startsWith("file://")) {
    val path = requireNotNull(Uri.parse(snapshot).path)
    LibraryArchive.exportFile(context, File(path), pairs).toString()
  } else {
    LibraryArchive.export(context, snapshot, pairs).toString()
  }
}
