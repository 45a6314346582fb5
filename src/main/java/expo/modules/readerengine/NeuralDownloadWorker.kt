/*
 * Runs a WorkManager job that downloads one offline voice model's assets and reports progress both
 * as work progress data and as a notification. doWork first checks the model, revision and request
 * identity from the input data, then builds an HTTP client pinned to the scheduled network. Inside
 * a coroutine scope it starts two helper jobs that can cancel a shared DownloadAttempt: one on
 * worker stop, one after eight minutes. It then tries to run in the foreground and hands control
 * to NeuralAssetDownloader.transfer. Each outcome maps to a success, retry or failure result, and
 * a finally block cancels and joins the helper jobs before closing the notification helper.
 */
package expo.modules.readerengine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class NeuralDownloadWorker(
  context: Context,
  parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
  /**
   * The message goes through sanitizeEngineError before it is stored under the "error" output key.
   */
  private fun failure(message: String): Result =
    Result.failure(workDataOf("error" to sanitizeEngineError(240, message)))

  override suspend fun doWork(): Result {
    val model = inputData.getString("model") ?: return failure("Missing offline voice model.")
    val manifest =
      try {
        NeuralModelAssets.forModel(model)
      } catch (_: IllegalArgumentException) {
        return failure("Unknown offline voice model.")
      }
    // A revision mismatch returns failure rather than retry, so a job queued for an older manifest
    // never resumes into newer files.
    if (inputData.getString("revision") != manifest.revision) {
      return failure("Offline voice revision changed; start a new download explicitly.")
    }
    val generation =
      inputData.getString("generation") ?: return failure("Missing voice download request identity.")
    val attempt = DownloadAttempt()
    val networkManager = applicationContext.getSystemService(ConnectivityManager::class.java)
    // On API 28 and above this is the network WorkManager assigned to the work; if that is null or
    // the API is older, it falls back to the active default network.
    var selectedNetwork = if (Build.VERSION.SDK_INT >= 28) network else null
    if (selectedNetwork == null) selectedNetwork = networkManager.activeNetwork
    val capabilities = selectedNetwork?.let(networkManager::getNetworkCapabilities)
    // When the "unmetered" input is true, the network must report NOT_METERED. Missing
    // capabilities count as metered, so unmetered=true with null capabilities gives false and the
    // job retries.
    val constraintsMet = !(inputData.keyValueMap["unmetered"] as? Boolean ?: false) ||
      capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
    if (!constraintsMet) return Result.retry()
    val client =
      OkHttpClient
        .Builder()
        .callTimeout(90, TimeUnit.SECONDS)
        .apply {
          val transferNetwork = selectedNetwork
          if (transferNetwork != null) {
            // Route sockets and DNS through the network the work was scheduled on.
            socketFactory(transferNetwork.socketFactory)
            dns(
              object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                  transferNetwork.getAllByName(hostname).toList()
              },
            )
            connectionPool(ConnectionPool())
          }
        }.build()
    val notifications = NeuralDownloadNotifications(applicationContext, id.toString())
    try {
      return coroutineScope {
        // UNDISPATCHED makes this job enter awaitCancellation before the next line runs. When the
        // scope is cancelled, for example by the notification's Cancel action stopping the work,
        // the finally block also cancels the DownloadAttempt given to transfer.
        val cancellationBridge =
          launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
            try {
              awaitCancellation()
            } finally {
              attempt.cancel()
            }
          }
        val deadlineExpired = AtomicBoolean(false)
        // The flag is set before the attempt is cancelled, so the CancellationException handler
        // can tell a timeout, which retries, from other cancellation.
        val deadline =
          launch {
            delay(8 * 60_000L)
            deadlineExpired.set(true)
            attempt.cancel()
          }
        try {
          // This throttle state is read and written only by the progress callback below.
          var lastPromotedPhase = ""
          var lastPromotedAt = 0L
          val startingNotification = notification(model, NeuralDownloadProgress("starting", 0L, manifest.bytes))
          // If foreground promotion throws, the starting notification is posted directly instead,
          // and later updates follow the same path.
          val promoted = promote(startingNotification)
          if (!promoted) {
            notifications.post(startingNotification)
          }
          withContext(Dispatchers.IO) {
            NeuralAssetDownloader.transfer(applicationContext, manifest, attempt, generation, { progress ->
              val timestamp = SystemClock.elapsedRealtime()
              // Throttle updates to one per second unless the phase changes or the download completes.
              if (progress.phase != lastPromotedPhase || timestamp - lastPromotedAt >= 1_000L || progress.phase == "complete") {
                lastPromotedPhase = progress.phase
                lastPromotedAt = timestamp
                // get() blocks the IO thread until the progress is stored, so progress updates are
                // written in order.
                setProgressAsync(Data.Builder().putString("phase", progress.phase).putLong("downloadedBytes", progress.downloadedBytes).putLong("downloadBytes", progress.downloadBytes).build()).get()
                if (promoted) {
                  // runCatching keeps a failed foreground refresh from aborting the transfer.
                  runCatching { setForegroundAsync(foregroundInfo(notification(model, progress))).get() }
                } else {
                  notifications.post { notification(model, progress) }
                }
              }
            }, client)
          }
          Result.success()
        } catch (error: CancellationException) {
          // An active context means the attempt was cancelled from inside rather than the worker
          // being stopped. A deadline gives retry and anything else gives failure; a stopped
          // worker rethrows.
          if (currentCoroutineContext().isActive) {
            if (deadlineExpired.get()) Result.retry() else failure("Voice download cancelled; retry to resume.")
          } else {
            throw error
          }
        } catch (error: NeuralDownloadFailure) {
          failure(error.message ?: "Voice download failed.")
        } catch (error: IOException) {
          // An I/O error caused by stopping the worker is reported as cancellation, not as a
          // retry.
          if (!currentCoroutineContext().isActive) {
            throw CancellationException("Voice download stopped.")
          }
          Result.retry()
        } finally {
          // coroutineScope waits for its children, so both helpers must be cancelled.
          // NonCancellable lets the joins finish even while the scope is being cancelled.
          withContext(NonCancellable) {
            deadline.cancelAndJoin()
            cancellationBridge.cancelAndJoin()
          }
        }
      }
    } catch (error: Exception) {
      // Any other exception fails the work. For example, a model with no matching voice descriptor
      // makes notification throw before the transfer starts.
      if (error is CancellationException) throw error
      return failure(error.message ?: "Could not start offline voice download.")
    } finally {
      // Runs on every exit path, including rethrown cancellation.
      notifications.close()
    }
  }

  /**
   * Returns false for any non-cancellation error from setForeground, so the caller can fall back
   * to plain notifications.
   */
  private suspend fun promote(info: NeuralDownloadNotification): Boolean =
    try {
      setForeground(foregroundInfo(info))
      true
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      false
    }

  /**
   * From Android Q onward, the foreground service type is declared as data sync.
   */
  private fun foregroundInfo(info: NeuralDownloadNotification): ForegroundInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ForegroundInfo(info.id, info.notification, FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      ForegroundInfo(info.id, info.notification)
    }

  @Suppress("DEPRECATION")
  internal fun notification(model: String, progress: NeuralDownloadProgress): NeuralDownloadNotification {
    val manager = applicationContext.getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(CHANNEL, "Offline Voice Downloads", NotificationManager.IMPORTANCE_LOW)
      channel.setShowBadge(false)
      manager.createNotificationChannel(channel)
    }
    val notificationId =
      when (model) {
        "kitten-nano-0.8-fp32-bella" -> 204
        "pocket-onnx-fr-estelle" -> 230
        in SupertonicVoicePresets.all.map { it.model } -> 220 + SupertonicVoicePresets.all.indexOfFirst { it.model == model }
        else -> 205 + KokoroVoicePresets.all.indexOfFirst { it.model == model }
      }
    val label =
      when (VoiceLadderPolicy.tierOf(model)) {
        VoiceLadderPolicy.Tier.SUPERTONIC, VoiceLadderPolicy.Tier.POCKET -> "offline voice"
        else ->
          if (model == "pocket-onnx-fr-estelle") {
            "French offline voice"
          } else {
            // first throws NoSuchElementException when no descriptor has this model.
            NeuralVoiceSelection.descriptors.first { it.model == model }.label
          }
      }
    // The Cancel action fires WorkManager's cancel intent for this work's id.
    val cancelIntent = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(applicationContext, CHANNEL) else Notification.Builder(applicationContext)
    builder
      .setSmallIcon(R.drawable.ic_stat_audioreading)
      .setContentTitle("Downloading $label")
      .setContentText(if (progress.phase == "verifying") "Verifying offline voice files" else "${progress.downloadedBytes / 1_000_000L} / ${progress.downloadBytes / 1_000_000L} MB")
      .setProgress(100, (progress.downloadedBytes * 100 / maxOf(1L, progress.downloadBytes)).toInt(), progress.phase == "verifying")
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .addAction(Notification.Action.Builder(null, "Cancel", cancelIntent).build())
    val intent = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
    if (intent != null) {
      // notificationId doubles as the request code, so each model gets its own PendingIntent.
      builder.setContentIntent(PendingIntent.getActivity(applicationContext, notificationId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }
    return NeuralDownloadNotification(notificationId, builder.build())
  }

  companion object {
    private const val CHANNEL = "offline-voice-downloads"
  }
}
