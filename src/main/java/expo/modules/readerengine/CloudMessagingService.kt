/*
 * Receives Firebase push messages and, for the transfer type only, posts a fixed notification and
 * then schedules CloudTransferWorker; a new token also schedules it, passing false.
 */
package expo.modules.readerengine

import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CloudMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["type"] != "audioreading-transfer") return
        val notification = CloudTransferWorker.notification(this, "A document from Chrome is waiting. Receiving it now.")
        // runCatching swallows a failed notify, so the scheduling below still runs.
        runCatching { getSystemService(NotificationManager::class.java).notify(208, notification) }
        CloudTransferWorker.schedule(this, message.priority == RemoteMessage.PRIORITY_HIGH)
    }
    override fun onNewToken(token: String) { CloudTransferWorker.schedule(this, false) }
}
