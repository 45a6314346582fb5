/*
 * Builds the ongoing, low-importance notification shown while a paper is prepared. It has a Stop
 * action that broadcasts the run's id and token to PaperPreparationStopReceiver and, when the app
 * has a launch intent, a tap that opens the app.
 */
package expo.modules.readerengine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

internal object PaperPreparationNotifications {
    const val CHANNEL = "paper-preparation"
    const val NOTIFICATION = 206
    const val RECOVERY_NOTIFICATION = 207

    fun notification(context: Context, id: String, token: String, label: String): Notification {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Channels exist only from API 26; this runs on every build and reuses the same channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "Paper preparation",
                    NotificationManager.IMPORTANCE_LOW
                ),
            )
        }
        // Every run uses request code 0, so the per-run data URI is what keeps the PendingIntents
        // apart; otherwise FLAG_UPDATE_CURRENT would overwrite another run's id and token extras.
        val stop = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, PaperPreparationStopReceiver::class.java)
                .putExtra(PaperPreparationCoordinator.ID, id)
                .putExtra(PaperPreparationCoordinator.TOKEN, token)
                .setData(Uri.parse("reader-paper-stop://${Uri.encode(id)}/${Uri.encode(token)}")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Before API 26 the builder takes no channel id.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
            .setSmallIcon(R.drawable.ic_stat_audioreading)
            .setContentTitle("Preparing paper")
            .setContentText(label.take(160))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .apply {
                // With no launch intent, the notification has no tap action; request code
                // NOTIFICATION sets it apart from the stop intent.
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                    setContentIntent(PendingIntent.getActivity(context, NOTIFICATION, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                }
            }
        return builder.build()
    }

}
