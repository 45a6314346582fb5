package expo.modules.readerengine

import android.content.Context

// Any failure while pruning old exports is ignored.
internal fun pruneExportsOnStartup(context: Context) {
  // runCatching catches every Throwable, so even Errors from pruning never stop startup.
  runCatching { ExportRetention.pruneOnStartup(context) }
}
