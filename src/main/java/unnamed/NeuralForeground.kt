/*
 * Helpers for the offline-rendering foreground service: a no-op marker for code that runs only on
 * API 26 and later, a low-importance notification channel with a description and no badge, and two
 * ways to start the service in the foreground that differ only in the declared foreground service
 * type.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.pm.ServiceInfo

/** API 26 and later only: the offline-rendering code calls it after its version check. */
object Api26 {
  fun verify() = Unit
}

/** The notification channel of offline rendering. */
object NotificationApi26 {
  fun createChannel() = NotificationChannel("offline-rendering", "Offline audio", NotificationManager.IMPORTANCE_LOW)

  fun configureChannel(channel: NotificationChannel) {
    channel.description = "Shown while AudioReading generates speech on this device."
  }
}

object ChannelApi {
  fun applyChannelFlags(channel: NotificationChannel) = channel.setShowBadge(false)
}

object ForegroundApi {
  /**
   * Both start calls use this one id, so they post the same notification.
   */
  private const val NOTIFICATION = 203

  fun startForegroundApi35(service: Service, notification: Notification) =
    service.startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING)

  fun startForegroundApi29(service: Service, notification: Notification) =
    service.startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
}
