/*
 * Turns a stop broadcast carrying a document id and run token into a stop on an IO coroutine, and
 * tells the active service only when the coordinator accepts the stop.
 */
package expo.modules.readerengine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PaperPreparationStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val documentId = intent.getStringExtra("documentId") ?: return
        val runToken = intent.getStringExtra("runToken") ?: return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (PaperPreparationCoordinator.control(context, documentId, runToken, "stop")) {
                    PaperPreparationService.active?.stopped(documentId, runToken)
                }
            } catch (_: Exception) {
            } finally {
                // This runs on every path, including swallowed exceptions, so the broadcast held
                // open by goAsync is always released.
                pending.finish()
            }
        }
    }
}
