package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo

/** API 26 and later only: the sign-in code calls it after its version check. */
object OreoGuard {
  fun prepare() = Unit
}

/** The notification channel of the sign-in session. */
object ChannelCompat {
  private const val CHANNEL = "chatgpt-sign-in"

  fun createChannel() = NotificationChannel(CHANNEL, "ChatGPT sign-in", NotificationManager.IMPORTANCE_LOW)

  fun configureChannel(channel: NotificationChannel) {
    channel.description = "Shown while AudioReading waits for the browser sign-in to finish."
    channel.setShowBadge(false)
  }

  fun builder(context: Context) = Notification.Builder(context, CHANNEL)
}

object ForegroundCompat {
  /** Puts the sign-in session in the foreground (API 34 and later). */
  fun start(service: Service, notification: Notification) =
    service.startForeground(204, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
}
