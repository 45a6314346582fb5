package unnamed

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import expo.modules.readerengine.PaperPreparationNotifications

object ForegroundServices {
  /** Puts the paper preparation service in the foreground as data sync (API 29 and later). */
  fun start(service: Service, notification: Notification) =
    service.startForeground(PaperPreparationNotifications.NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
}
