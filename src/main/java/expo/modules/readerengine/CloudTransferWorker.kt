/*
 * Runs a Chrome-inbox transfer as WorkManager work that needs a network connection. schedule
 * enqueues a single unique job. doWork registers a fresh session in completions, starts
 * CloudTransferService with that session id, and suspends until the deferred completes with true
 * or false or eight minutes pass. A false result, a timeout or any other exception becomes a retry
 * until the attempt limit is reached.
 */
package expo.modules.readerengine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** WorkManager grants the request; CloudTransferService performs the transfer and reports
 * its outcome through [completions]. */
class CloudTransferWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Each run gets a new id, so a late report aimed at an earlier run finds no entry.
        val session = UUID.randomUUID().toString()
        val completion = CompletableDeferred<Boolean>()
        completions[session] = completion
        return try {
            // Below Android 12 the worker promotes itself to a foreground service, using the same
            // notification that getForegroundInfo returns.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) setForeground(foreground())
            withContext(Dispatchers.Main) {
                applicationContext.startService(Intent(applicationContext, CloudTransferService::class.java).putExtra("session", session))
            }
            // Wait up to eight minutes for the service to report back.
            val finished = withTimeout(480_000L) { completion.await() }
            if (finished) Result.success() else retryOrFail()
        } catch (error: TimeoutCancellationException) {
            retryOrFail()
        } catch (error: CancellationException) {
            // TimeoutCancellationException is a subclass, so it must be caught first. Other
            // cancellation, such as WorkManager stopping the work, is rethrown instead of becoming
            // a retry.
            throw error
        } catch (error: Exception) {
            retryOrFail()
        } finally {
            // The entry is removed on every exit path, so the map holds only sessions still
            // waiting.
            completions.remove(session)
        }
    }

    /**
     * runAttemptCount starts at 0, so runs 0 to 3 retry and the fifth run fails. Backoff starts at
     * 10 seconds and grows exponentially.
     */
    private fun retryOrFail() = if (runAttemptCount < 4) Result.retry() else Result.failure()
    override suspend fun getForegroundInfo(): ForegroundInfo = foreground()
    private fun foreground(): ForegroundInfo {
        val notification = notification(applicationContext, "Receiving and preparing documents from Chrome")
        // Android 10 and later take the data sync service type. 208 is also the request code of
        // the notification's tap intent.
        return if (Build.VERSION.SDK_INT >= 29) ForegroundInfo(208, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(208, notification)
    }

    companion object {
        internal val completions = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

        fun notification(context: Context, text: String): Notification {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                manager.createNotificationChannel(NotificationChannel("chrome-inbox", "Chrome inbox", NotificationManager.IMPORTANCE_LOW))
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, "chrome-inbox") else Notification.Builder(context)
            builder.setSmallIcon(R.drawable.ic_stat_audioreading).setContentTitle("AudioReading").setContentText(text).setOnlyAlertOnce(true)
            // Tapping the notification opens the app only when a launch intent exists; otherwise
            // the notification has no content intent.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { open ->
                builder.setContentIntent(PendingIntent.getActivity(context, 208, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }
            return builder.build()
        }

        fun schedule(context: Context, expedited: Boolean) {
            val request = OneTimeWorkRequestBuilder<CloudTransferWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
            if (expedited) request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            // KEEP drops this request while a chrome-inbox job is still queued or running, so
            // repeated schedule calls collapse into one.
            WorkManager.getInstance(context).enqueueUniqueWork("chrome-inbox", ExistingWorkPolicy.KEEP, request.build())
        }
    }
}
