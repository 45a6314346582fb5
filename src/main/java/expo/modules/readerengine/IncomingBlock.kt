package expo.modules.readerengine

import android.util.Log

/** Takes the delivery the activity holds, as JSON, or null when there is none. */
internal fun incomingBlock(module: ReaderEngineModule): String? {
  // A null activity intent is passed through as it is. take decides what that means.
  val delivery = synchronized(module.incoming) { module.incoming.take(module.appContext.currentActivity?.intent) }
  Log.d("ReaderImport", "Consumed incoming delivery: ${delivery?.let { it::class.simpleName } ?: "none"}")
  return delivery?.toJson()
}
