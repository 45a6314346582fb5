/*
 * Keeps a foreground service with a cancellable notification alive for as long as any
 * `withSession` call is running. `withSession` registers a lease and a pending start, starts the
 * service with the lease id, and waits up to five seconds for `onStartCommand` to mark that lease
 * ready before running its block. On the way out, it removes the lease and asks the live instance
 * to stop if idle. A Cancel tap comes back through `onStartCommand` and invokes every registered
 * lease's cancel callback. Every shown access to the shared companion state happens on the main
 * thread.
 */
package expo.modules.readerengine

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.AuthorizationUnavailable
import unnamed.ChannelCompat
import unnamed.ForegroundCompat
import unnamed.OreoGuard

/**
 * Short-lived foreground service for one ChatGPT sign-in attempt. It runs only
 * while `withSession` holds a lease, exposes an explicit Cancel action, and
 * stops itself once no lease or pending start remains.
 */
class AuthorizationSessionService : Service() {
  companion object {
    const val CANCEL = "ca.audioreading.CANCEL_SIGN_IN"
    const val LEASE_ID = "leaseId"
    private const val CHANNEL = "chatgpt-sign-in"
    private const val NOTIFICATION = 204

    /**
     * Set in `onCreate` and cleared in `onDestroy` only when it still points at that instance, so
     * `withSession` cleanup can reach whichever instance is live, or none.
     */
    private var active: AuthorizationSessionService? = null
    internal val leases = mutableMapOf<String, Lease>()
    /**
     * Ids whose start intent has not yet reached `onStartCommand`; while any remain, `stopIfIdle`
     * keeps the service running.
     */
    internal val pendingStarts = mutableSetOf<String>()

    internal suspend fun <T> withSession(context: Context, cancel: () -> Unit, block: suspend () -> T): T {
      val id = UUID.randomUUID().toString()
      val lease = Lease(cancel = cancel)
      try {
        withContext(Dispatchers.Main.immediate) {
          leases[id] = lease
          pendingStarts += id
          try {
            context.startForegroundService(
              Intent(context, AuthorizationSessionService::class.java).putExtra(LEASE_ID, id)
            )
          } catch (attemptFailure: Exception) {
            // A failed start never reaches onStartCommand, so its pending entry must go or the
            // service could never go idle. The caller tells the user the session could not start.
            pendingStarts -= id
            throw AuthorizationUnavailable(attemptFailure)
          }
        }
        // A timeout yields null and is ignored, so the block still runs if the service has not
        // acknowledged the lease within five seconds.
        withTimeoutOrNull(5_000) { lease.ready.await() }
        return block()
      } finally {
        // `NonCancellable` lets this cleanup finish even when the caller was cancelled; otherwise
        // the lease would stay registered and the service could never go idle.
        withContext(NonCancellable + Dispatchers.Main.immediate) {
          leases.remove(id)
          active?.stopIfIdle()
        }
      }
    }

    data class Lease(
      val ready: CompletableDeferred<Unit> = CompletableDeferred(),
      val cancel: () -> Unit
    )
  }

  /**
   * Stays false until the notification has been posted, so the service is never stopped before its
   * first foreground start.
   */
  private var acknowledged = false
  /**
   * `stopSelf(lastStartId)` stops only if no later start request has arrived since, so a start
   * queued behind this one is not lost.
   */
  private var lastStartId = 0
  /**
   * Leases this instance has received, kept so `onDestroy` can cancel them.
   */
  private val owned = mutableMapOf<String, Lease>()

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    active = this
  }

  override fun onDestroy() {
    if (active === this) active = null
    // Only cancel leases this instance picked up that are still the registered ones.
    owned.forEach { (id, lease) -> if (leases[id] === lease) lease.cancel.invoke() }
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    lastStartId = startId
    val manager = getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      OreoGuard.prepare()
      ChannelCompat.createChannel().also { ChannelCompat.configureChannel(it); manager.createNotificationChannel(it) }
    }
    val cancelIntent = Intent(this, AuthorizationSessionService::class.java).setAction(CANCEL)
    val cancel = PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ChannelCompat.builder(this) else @Suppress("DEPRECATION") Notification.Builder(this))
      .setSmallIcon(R.drawable.ic_stat_audioreading).setContentTitle("Connecting to ChatGPT")
      .setContentText("Finish sign-in in your browser. This connection expires after five minutes.").setOngoing(true).setOnlyAlertOnce(true)
      .addAction(Notification.Action.Builder(null, "Cancel", cancel).build())
    val open = packageManager.getLaunchIntentForPackage(packageName)
    if (open != null) {
      notification.setContentIntent(
        PendingIntent.getActivity(
          this,
          0,
          open,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      )
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      ForegroundCompat.start(this, notification.build())
    } else {
      startForeground(NOTIFICATION, notification.build())
    }
    acknowledged = true
    val leaseId = intent?.getStringExtra(LEASE_ID)
    if (leaseId != null) {
      pendingStarts -= leaseId
      // The lease may already be gone if `withSession` finished before this start arrived; then
      // nothing is owned or completed.
      leases[leaseId]?.also {
        owned[leaseId] = it
        it.ready.complete(Unit)
      }
    }
    // A Cancel intent carries no lease id and cancels all registered leases, not only owned ones,
    // iterating over a copy of the values.
    if (intent?.action == CANCEL) leases.values.toList().forEach { it.cancel.invoke() }
    stopIfIdle()
    return START_NOT_STICKY
  }

  internal fun stopIfIdle() {
    // For example, with one lease removed but another start still pending, the service keeps
    // running until that start is handled.
    if (acknowledged && leases.isEmpty() && pendingStarts.isEmpty()) {
      stopSelf(lastStartId)
    }
  }
}
