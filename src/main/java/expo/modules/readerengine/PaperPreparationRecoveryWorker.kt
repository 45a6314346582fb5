/*
 * Resumes a saved paper preparation run for one document as a foreground WorkManager job. It
 * retries if a coordinator session for the document and run token is already active, and succeeds
 * at once if the store no longer marks the run eligible. Otherwise it goes foreground, registers a
 * session, starts PaperPreparationService with that session's generation, and waits a bounded time
 * for the session to complete. The finally block always yields the run, then finishes any session
 * this worker registered in both the coordinator and the running service.
 */
package expo.modules.readerengine

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import android.os.Build

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class PaperPreparationRecoveryWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {
  override suspend fun doWork(): Result {
    // Missing input returns failure, which WorkManager does not retry.
    val documentId = inputData.getString("documentId") ?: return Result.failure()
    val runToken = inputData.getString("runToken") ?: return Result.failure()
    // A non-null active entry means another session holds this run, so this attempt is rescheduled
    // instead of running alongside it.
    if (PaperPreparationCoordinator.active(documentId, runToken) != null) return Result.retry()
    if (!PaperPreparationStore(applicationContext).eligible(documentId, runToken)) return Result.success()
    // This stays null until register returns, so the finally block only finishes a session this
    // worker owns.
    var owned: PaperPreparationCoordinator.Session? = null
    return try {
      val notification = PaperPreparationNotifications.notification(
        applicationContext,
        documentId,
        runToken,
        "Resuming saved progress"
      )
      // The foreground service type argument is used from API 29 (Q) on; older versions pass 0.
      val information =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundInfo(PaperPreparationNotifications.RECOVERY_NOTIFICATION, notification, FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(PaperPreparationNotifications.RECOVERY_NOTIFICATION, notification, 0)
      setForeground(information)
      val session = PaperPreparationCoordinator.register(documentId, runToken)
      owned = session
      withContext(Dispatchers.Main) {
        applicationContext.startService(Intent(applicationContext, PaperPreparationService::class.java).putExtra("documentId", documentId).putExtra("runToken", runToken).putExtra("recovery", true).putExtra("session", session.generation))
      }
      // 1,830,000 ms is 30.5 minutes.
      val completion = withTimeout(1_830_000L) { session.completion.await() }
      // Only a "yielded" completion on a still eligible run is retried; any other completion
      // string ends with success.
      if (completion == "yielded" && PaperPreparationStore(applicationContext).eligible(documentId, runToken)) Result.retry() else Result.success()
    } catch (e: TimeoutCancellationException) {
      if (PaperPreparationStore(applicationContext).eligible(documentId, runToken)) Result.retry() else Result.success()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      if (PaperPreparationStore(applicationContext).eligible(documentId, runToken)) Result.retry() else Result.success()
    } finally {
      // Yield the run and release the session even when the worker is cancelled.
      withContext(NonCancellable + Dispatchers.IO) {
        // runCatching keeps a failing yield from skipping the finish calls below.
        runCatching {
          PaperPreparationCoordinator.control(applicationContext, documentId, runToken, "yield", owned)
        }
        owned?.let { PaperPreparationCoordinator.finish(applicationContext, documentId, runToken, it.generation, "yielded") }
        owned?.let { PaperPreparationService.active?.finish(documentId, runToken, it.generation) }
      }
    }
  }
}
