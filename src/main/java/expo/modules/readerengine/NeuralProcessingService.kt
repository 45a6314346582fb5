/*
 * Keeps on-device speech generation running under a foreground service that shows a progress
 * notification and holds a partial wake lock. Callers wrap work in withLease, which records a
 * Lease in a shared map on the main thread, marks its id as a pending start and starts the
 * service. onStartCommand posts the notification, clears that pending id and adopts the current
 * leases. updateProgress stores the shared Progress and redraws the notification only when the
 * document or the whole percentage changes. The service stops through stopIfIdle once it is
 * foreground, no lease remains and no start is pending.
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
import android.os.PowerManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import unnamed.Api26
import unnamed.ChannelApi
import unnamed.ForegroundApi
import unnamed.NotificationApi26

class NeuralProcessingService : Service() {
  companion object {
    private const val NOTIFICATION = 203
    private const val CHANNEL = "offline-rendering"
    private const val CANCEL = "ca.audioreading.CANCEL_NEURAL_WORK"
    private const val LEASE_ID = "leaseId"

    /**
     * Written from any thread by updateProgress and read when notifications are built. Null means
     * no progress is shown, and it is reset to null when the last lease is released.
     */
    @Volatile internal var progress: Progress? = null

    data class Lease(
      val label: String,
      val voice: EnhancedVoice? = null,
      val job: kotlinx.coroutines.Job? = null,
      val cancel: () -> Unit
    )

    data class Progress(
      val title: String,
      val document: String,
      val done: Long,
      val total: Long
    )

    /**
     * Keyed by a random UUID per withLease call. Each Lease's cancel stops the voice's synthesis
     * and cancels the caller's Job.
     */
    internal val leases = ConcurrentHashMap<String, Lease>()
    /**
     * Holds ids whose service start was requested but not yet handled by onStartCommand.
     * stopIfIdle waits for this set to empty, so the service is not stopped under a start that is
     * still on its way.
     */
    internal val pendingStarts = ConcurrentHashMap.newKeySet<String>()
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at that instance, so
     * companion code can reach the running service or skip it.
     */
    private var active: NeuralProcessingService? = null

    internal fun cancelAll() {
      // Copies the values first, so the loop runs over a fixed set while cancelled leases remove
      // themselves.
      leases.values.toList().forEach { it.cancel() }
    }

    internal fun cancelUsing(voice: EnhancedVoice) {
      // Compares by identity, so only leases holding this exact voice object match.
      leases.values.filter { it.voice === voice }.forEach { it.cancel() }
    }

    internal fun isUsing(voice: EnhancedVoice): Boolean = leases.values.any { it.voice === voice }

    fun updateProgress(title: String, document: String, done: Long, total: Long) {
      // With done 37 and total 200 this gives 18. A null or zero total gives -1, so all states
      // without a total compare equal.
      fun percentOf(progress: Progress?): Long =
        if ((progress?.total ?: 0L) > 0L) progress!!.done * 100 / progress.total
        else -1L

      val previous = progress
      val next = Progress(title, document, done.coerceAtLeast(0), total.coerceAtLeast(0))
      progress = next
      // Going from 37/200 to 38/200 stays at 18% for the same document, so no redraw happens.
      if (previous?.document != next.document || percentOf(previous) != percentOf(next)) {
        active?.refreshNotification()
      }
    }

    /**
     * Runs [block] while holding a lease that keeps this foreground service
     * alive. Leases are registered and released on the main thread.
     */
    suspend fun <T> withLease(
      context: Context,
      label: String,
      voice: EnhancedVoice,
      block: suspend () -> T
    ): T {
      val id = UUID.randomUUID().toString()
      // Throws IllegalStateException if the calling coroutine has no Job, because the lease needs
      // one to cancel.
      val job = checkNotNull(coroutineContext[kotlinx.coroutines.Job])
      try {
        withContext(Dispatchers.Main.immediate) {
          // This runs before the lease is stored. If it throws, nothing is registered, and the
          // finally block only removes an absent id.
          ReaderPlaybackService.instance?.checkGeneratedAudioAvailable()
          leases[id] = Lease(label, voice, job) {
            voice.cancelSynthesis()
            job.cancel()
          }
          // Marked pending before the start request, so another lease's release cannot stop the
          // service before onStartCommand has run for this id.
          pendingStarts.add(id)
          try {
            val intent = Intent(context, NeuralProcessingService::class.java).putExtra(LEASE_ID, id)
            ContextCompat.startForegroundService(context, intent)
          } catch (exception: Exception) {
            // A failed start would otherwise leave the id pending forever and block stopIfIdle.
            // The lease itself is removed by the finally block.
            pendingStarts.remove(id)
            throw exception
          }
        }
        // The work runs in the caller's own context, not on the main thread.
        return block()
      } finally {
        // NonCancellable lets cleanup run even when the lease's cancel has already cancelled this
        // Job.
        withContext(NonCancellable + Dispatchers.Main.immediate) {
          leases.remove(id)
          if (leases.isEmpty()) progress = null
          active?.stopIfIdle()
        }
      }
    }
  }

  private var wake: PowerManager.WakeLock? = null
  /**
   * stopSelf(lastStartId) only stops the service if no newer start has arrived since.
   */
  private var lastStartId = 0
  /**
   * Stays false until startForeground has been called. Until then, refreshNotification and
   * stopIfIdle do nothing.
   */
  private var foregroundAcknowledged = false
  /**
   * Lease ids seen at any start. onDestroy cancels those still registered.
   */
  private val owned = mutableSetOf<String>()

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    active = this
  }

  override fun onDestroy() {
    if (active === this) active = null
    // Cancel the work of every lease this service has taken over.
    owned.mapNotNull { leases[it] }.forEach { it.cancel() }
    wake?.takeIf { it.isHeld }?.release()
    wake = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    lastStartId = startId
    val manager = getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Api26.verify()
      val channel = NotificationApi26.createChannel()
      NotificationApi26.configureChannel(channel)
      ChannelApi.applyChannelFlags(channel)
      manager.createNotificationChannel(channel)
    }
    // The Cancel action sends a CANCEL intent back to onStartCommand, which cancels every lease.
    val cancelIntent = PendingIntent.getService(
      this,
      0,
      Intent(this, NeuralProcessingService::class.java).setAction(CANCEL),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val openIntent = packageManager.getLaunchIntentForPackage(packageName)
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
      .setSmallIcon(R.drawable.ic_stat_audioreading)
      .setContentTitle(leases.values.firstOrNull()?.label ?: "Preparing offline audio")
      .setContentText("AudioReading is generating speech on this device.")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
    builder.addAction(Notification.Action.Builder(null, "Cancel", cancelIntent).build())
    if (openIntent != null) {
      builder.setContentIntent(
        PendingIntent.getActivity(
          this,
          0,
          openIntent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
      )
    }
    // Progress overrides the lease label. With done 50 and total 200, the text ends in "25%" and
    // the bar sits at 25.
    progress?.let { value ->
      builder.setContentTitle(value.title)
      if (value.total > 0) {
        builder
          .setContentText("${value.document} · ${value.done * 100 / value.total}%")
          .setProgress(100, (value.done * 100 / value.total).toInt(), false)
      } else {
        builder.setContentText(value.document)
      }
    }
    val notification = builder.build()
    if (Build.VERSION.SDK_INT >= 35) {
      ForegroundApi.startForegroundApi35(this, notification)
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ForegroundApi.startForegroundApi29(this, notification)
    } else {
      startForeground(NOTIFICATION, notification)
    }
    foregroundAcknowledged = true
    intent?.getStringExtra(LEASE_ID)?.let { pendingStarts.remove(it) }
    owned += leases.keys
    // The cancelled leases leave the map later, through withLease's cleanup on the main thread,
    // which then calls stopIfIdle.
    if (intent?.action == CANCEL) cancelAll()
    // Leases may all be released before the service starts. In that case it stops at once without
    // taking a wake lock.
    if (leases.isEmpty()) {
      stopIfIdle()
      return START_NOT_STICKY
    }
    // Taken at most once per instance and not reference-counted. It times out after 7,200,000 ms
    // (two hours) if onDestroy never releases it.
    if (wake == null) {
      val powerManager = getSystemService(POWER_SERVICE) as PowerManager
      wake = powerManager.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "$packageName:offline-rendering"
      ).apply {
        setReferenceCounted(false)
        acquire(2 * 60 * 60 * 1000L)
      }
    }
    return START_NOT_STICKY
  }

  /**
   * Called when the system's time limit for this foreground service runs out. All work is
   * cancelled and the service stops.
   */
  override fun onTimeout(startId: Int, fgsType: Int) {
    cancelAll()
    stopSelf()
  }

  internal fun refreshNotification() {
    // Posting before startForeground or after the last lease would show a notification the service
    // does not own.
    if (!foregroundAcknowledged || leases.isEmpty()) return
    val value = progress ?: return
    val manager = getSystemService(NotificationManager::class.java)
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
      .setSmallIcon(R.drawable.ic_stat_audioreading)
      .setContentTitle(value.title)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
    val cancelIntent = PendingIntent.getService(
      this,
      0,
      Intent(this, NeuralProcessingService::class.java).setAction(CANCEL),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    builder.addAction(Notification.Action.Builder(null, "Cancel", cancelIntent).build())
    if (value.total > 0) {
      builder.setContentText("${value.document} · ${value.done * 100 / value.total}%")
        .setProgress(100, (value.done * 100 / value.total).toInt(), false)
    } else {
      builder.setContentText(value.document)
    }
    val openIntent = packageManager.getLaunchIntentForPackage(packageName)
    if (openIntent != null) {
      builder.setContentIntent(
        PendingIntent.getActivity(
          this,
          0,
          openIntent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
      )
    }
    manager.notify(NOTIFICATION, builder.build())
  }

  internal fun stopIfIdle() {
    // All three conditions must hold, so a release that happens before the service goes
    // foreground, or while another start is pending, leaves the service running.
    if (foregroundAcknowledged && leases.isEmpty() && pendingStarts.isEmpty()) stopSelf(lastStartId)
  }
}
