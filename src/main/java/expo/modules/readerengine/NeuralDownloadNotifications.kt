/*
 * Posts download notifications for one work item under a tag made of a work-id prefix plus a
 * random UUID. Each instance's notifications can be told apart, while clearWork finds all of them
 * by the prefix. Creating an instance cancels notifications left by earlier instances for the same
 * work. On Android O and later, each post is rebuilt to time out at a fixed deadline. post records
 * the last id so close can cancel it.
 */
package expo.modules.readerengine

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.util.UUID

internal class NeuralDownloadNotifications(
  private val context: Context,
  workId: String,
) {
  private val manager = context.getSystemService(NotificationManager::class.java)
  private val tag = tagPrefix(workId) + UUID.randomUUID().toString()
  // Posted notifications time out eight minutes after this instance is created.
  private val expiresAt = SystemClock.elapsedRealtime() + 480_000L
  private var notificationId: Int? = null

  init {
    clearWork(context, workId)
  }

  fun close() {
    val id = notificationId
    notificationId = null
    if (id != null) {
      // The id is cleared first, so a second close does nothing, and a failed cancel is ignored.
      kotlin.runCatching { manager.cancel(tag, id) }
    }
  }


  fun post(create: () -> NeuralDownloadNotification) {
    try {
      val notification = create()
      val platformNotification =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Notification.Builder
            .recoverBuilder(context, notification.notification)
            .setTimeoutAfter(
              (expiresAt -
                SystemClock.elapsedRealtime()).coerceAtLeast(1)
            ).build()
        } else {
          notification.notification
        }
      manager.notify(tag, notification.id, platformNotification)
      // Recorded only after notify returns, so a post that throws SecurityException leaves the
      // previous id in place.
      notificationId = notification.id
    } catch (e: SecurityException) {
    }
  }

  fun post(info: NeuralDownloadNotification) {
    post { info }
  }

  companion object {
    private fun tagPrefix(workId: String): String =
      "offline-voice-download:$workId:"

    fun clearWork(context: Context, workId: String) {
      val manager = context.getSystemService(NotificationManager::class.java)
      try {
        manager.activeNotifications
          .filter { it.tag?.startsWith(tagPrefix(workId)) == true }
          .forEach { manager.cancel(it.tag, it.id) }
      } catch (e: Throwable) {
      }
    }
  }
}
