/*
 * Runs the "ReaderChromeTransfer" headless JavaScript task for the session named in the start
 * intent. It only runs while CloudTransferWorker still holds a completion for that session.
 */
package expo.modules.readerengine

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class CloudTransferService : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    // Returning null starts no task. This happens for a null intent, a missing "session" extra, or
    // an unregistered session.
    val session = intent?.getStringExtra("session") ?: return null
    if (!CloudTransferWorker.completions.containsKey(session)) return null
    val data = Arguments.createMap().apply { putString("session", session) }
    // Eight-minute timeout for the headless task.
    return HeadlessJsTaskConfig("ReaderChromeTransfer", data, 480_000, true)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    super.onStartCommand(intent, flags, startId)
    // The superclass's return value is discarded, so the system will not recreate the service
    // after killing it.
    return START_NOT_STICKY
  }
}
