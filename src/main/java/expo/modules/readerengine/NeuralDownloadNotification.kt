/*
 * Pairs a platform notification with the id it is posted under.
 */
package expo.modules.readerengine

import android.app.Notification

internal data class NeuralDownloadNotification(
  val id: Int,
  val notification: Notification,
)
