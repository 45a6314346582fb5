/*
 * Runs background downloads of neural voice model assets through WorkManager, with one unique work
 * chain per model, and reports each model's progress as JSON. Each model and files directory gets
 * a Slot. Its Mutex makes enqueue, cancel and removal run one at a time. Its ReentrantLock is held
 * while files are transferred, and its attempt set lets cancellation reach running transfers. A
 * request stays current only while shared preferences hold its generation id. Cancelling removes
 * that id, so the next checkCurrent inside withTransfer or publish throws CancellationException.
 */
package expo.modules.readerengine

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object NeuralDownloadCoordinator {
  private const val WORK_ID = "workId"
  /**
   * These names are used as keys in worker input and output data, in preference fields (prefixed
   * with the model by key), and in the status JSON.
   */
  const val GENERATION = "generation"
  const val TOTAL = "downloadBytes"
  const val DOWNLOADED = "downloadedBytes"
  const val ERROR = "error"
  const val PHASE = "phase"
  const val MODEL = "model"
  const val REVISION = "revision"
  const val UNMETERED = "unmetered"

  /**
   * The key joins the files directory path and the model, so contexts with different directories
   * get separate slots. Slots are created on first use and never removed here.
   */
  private val slots = ConcurrentHashMap<String, Slot>()

  /**
   * control serializes the suspend operations. transfer is held by whoever is moving files.
   * attempts lets cancelRequest cancel running transfers. removing makes checkCurrent fail while
   * withRemoval runs.
   */
  class Slot {
    val control = Mutex()
    val transfer = ReentrantLock()
    val attempts = mutableSetOf<DownloadAttempt>()
    var removing = false
  }

  suspend fun cancel(context: Context, model: String): JSONObject {
    NeuralModelAssets.forModel(model)
    return slot(context, model).control.withLock {
      withContext(Dispatchers.IO) {
        cancelRequest(context, model)
        val slot = slot(context, model)
        // Taking the transfer lock waits for a transfer that was running to finish, so the status
        // is read after its files stop changing.
        slot.transfer.lock()
        try {
          status(context, model)
        } finally {
          slot.transfer.unlock()
        }
      }
    }
  }

  suspend fun enqueue(context: Context, model: String, unmetered: Boolean): JSONObject {
    val manifest = NeuralModelAssets.forModel(model)
    return slot(context, model).control.withLock {
      withContext(Dispatchers.IO) {
        val work = WorkManager.getInstance(context.applicationContext)
        // Only unfinished work counts. A cancelled or succeeded chain does not block a new
        // request.
        val active = work.getWorkInfosForUniqueWork(uniqueName(model)).get()
          .firstOrNull { !it.state.isFinished }
        // The existing work is reused only if it carries the current revision tag, is the saved
        // request and has the same network choice. For example, work tagged "revision:A" for
        // manifest revision A with unmetered unchanged is just reported, not replaced.
        if (active?.tags?.contains("revision:${manifest.revision}") == true) {
          if (matchesRequest(context, model, active) && prefs(context).getBoolean(key(model, UNMETERED), false) == unmetered) {
            return@withContext snapshot(context, manifest, active)
          }
        }
        if (active != null) {
          cancelRequest(context, model)
          val slot = slot(context, model)
          // Locking and then unlocking at once only waits for the cancelled transfer to let go of
          // the files.
          slot.transfer.lock()
          slot.transfer.unlock()
        }
        val generation = UUID.randomUUID().toString()
        val request = OneTimeWorkRequestBuilder<NeuralDownloadWorker>()
          .setInputData(workDataOf(
            MODEL to model,
            REVISION to manifest.revision,
            GENERATION to generation,
            UNMETERED to unmetered))
          .setConstraints(Constraints(
            requiredNetworkType = if (unmetered) NetworkType.UNMETERED else NetworkType.CONNECTED,
            requiresStorageNotLow = true))
          .addTag(uniqueName(model))
          .addTag("generation:$generation")
          .addTag("revision:${manifest.revision}")
          .build()
        // The generation and work id are saved synchronously before enqueueing, so the new
        // worker's checks see itself as current. If commit returns false, check throws
        // IllegalStateException and nothing is enqueued.
        check(prefs(context).edit()
          .putString(key(model, GENERATION), generation)
          .putString(key(model, WORK_ID), request.id.toString())
          .putBoolean(key(model, UNMETERED), unmetered)
          .commit()) { "Could not save voice download request." }
        work.enqueueUniqueWork(
          uniqueName(model),
          ExistingWorkPolicy.KEEP,
          request).result.get()
        // The work is read back by id so the reply shows the state WorkManager actually holds.
        snapshot(context, manifest, work.getWorkInfoById(request.id).get())
      }
    }
  }

  suspend fun status(context: Context, model: String): JSONObject = withContext(Dispatchers.IO) {
    val manifest = NeuralModelAssets.forModel(model)
    // With no saved work id, info stays null and the snapshot reports "idle".
    val id = prefs(context).getString(key(model, WORK_ID), null)
    val info = id?.let {
      WorkManager.getInstance(context.applicationContext).getWorkInfoById(UUID.fromString(it)).get()
    }
    snapshot(context, manifest, info)
  }

  private fun snapshot(
    context: Context,
    manifest: NeuralModelAssets.Manifest,
    info: WorkInfo?,
  ): JSONObject {
    // A finished chain no longer needs its notification, so reading its status also clears it.
    if (info?.state?.isFinished == true) {
      NeuralDownloadNotifications.clearWork(context, info.id.toString())
    }
    val directory = File(context.filesDir, "voices/${manifest.model}")
    // The model counts as installed only if the "verified" file holds the manifest revision and
    // every asset has exactly its expected size. A read failure counts as not installed.
    val installed = runCatching {
      File(directory, "verified").let {
        it.exists() && it.readText() == manifest.revision
      }
    }.getOrDefault(false) && manifest.assets.all {
      File(directory, it.local).length() == it.bytes
    }
    // Each asset contributes the longer of its final file and its ".part" file, capped at its
    // expected size. For example, a 100-byte asset with a 40-byte part counts 40, and a 120-byte
    // final file counts 100.
    val downloaded = manifest.assets.sumOf {
      maxOf(File(directory, it.local).length(), File(directory, "${it.local}.part").length())
        .coerceAtMost(it.bytes)
    }
    // Work that is still running but no longer matches the saved request was cancelled before
    // WorkManager finished it, so it is reported as "cancelled".
    val cancelled = info != null &&
      !info.state.isFinished &&
      !matchesRequest(context, manifest.model, info)
    return JSONObject()
      .put(MODEL, manifest.model)
      .put(REVISION, manifest.revision)
      .put("installed", installed)
      .put(WORK_ID, info?.id?.toString() ?: JSONObject.NULL)
      .put("state", if (cancelled) "cancelled" else info?.state?.name?.lowercase(Locale.ROOT) ?: "idle")
      .put(PHASE, if (cancelled) "cancelled" else if (info?.state == WorkInfo.State.RUNNING) {
        // Running work that has not reported a phase yet shows as "starting".
        info.progress.getString(PHASE) ?: "starting"
      } else {
        info?.state?.name?.lowercase(Locale.ROOT) ?: "idle"
      })
      .put(DOWNLOADED, downloaded)
      .put(TOTAL, manifest.bytes)
      .put(UNMETERED, prefs(context).getBoolean(key(manifest.model, UNMETERED), false))
      .put(ERROR, info?.outputData?.getString(ERROR) ?: "")
      .put("stopReason", info?.stopReason ?: -256)
  }

  private fun matchesRequest(context: Context, model: String, info: WorkInfo): Boolean {
    val prefs = prefs(context)
    // With no saved generation, which is the case after cancelRequest, no work matches.
    val generation = prefs.getString(key(model, GENERATION), null) ?: return false
    return prefs.getString(key(model, WORK_ID), null) == info.id.toString() &&
      info.tags.contains("generation:$generation")
  }

  private fun cancelRequest(context: Context, model: String) {
    val slot = slot(context, model)
    // The generation is removed under the same monitor that checkCurrent and publish use. A
    // publish block already in progress therefore finishes first, and any later check fails.
    synchronized(slot) {
      check(prefs(context).edit().remove(key(model, GENERATION)).commit()) {
        "Could not cancel voice download request."
      }
      for (attempt in slot.attempts.toList()) attempt.cancel()
    }
    // This waits for WorkManager to record the cancellation. The saved work id is kept, so its
    // notification can still be cleared.
    WorkManager.getInstance(context.applicationContext).cancelUniqueWork(uniqueName(model)).result.get()
    prefs(context).getString(key(model, WORK_ID), null)?.let {
      NeuralDownloadNotifications.clearWork(context, it)
    }
  }

  private fun prefs(context: Context) =
    context.getSharedPreferences("neural-downloads", Context.MODE_PRIVATE)

  internal fun uniqueName(model: String) = "neural-download:$model"

  private fun key(model: String, field: String) = "$model:$field"

  private fun slot(context: Context, model: String) =
    slots.getOrPut("${context.filesDir.absolutePath}|$model") { Slot() }

  internal inline fun <T> withTransfer(
    context: Context,
    model: String,
    attempt: DownloadAttempt,
    generation: String?,
    block: (() -> Unit) -> T,
  ): T {
    // The attempt is checked and registered under the monitor. A concurrent cancelRequest then
    // either runs first, so check throws, or sees the attempt and cancels it.
    val slot = slot(context, model)
    val check: () -> Unit = { checkCurrent(context, model, attempt, generation) }
    var locked = false
    synchronized(slot) {
      check()
      slot.attempts.add(attempt)
    }
    try {
      // Wait for the transfer lock in short steps so a cancellation is noticed while waiting.
      while (!locked) {
        check()
        locked = slot.transfer.tryLock(100, TimeUnit.MILLISECONDS)
      }
      check()
      // The block receives check so it can stop partway through when cancelled.
      return block(check)
    } finally {
      // The lock is released only if it was acquired. The attempt is always unregistered and
      // unbound, even when check or the block throws.
      if (locked) slot.transfer.unlock()
      synchronized(slot) { slot.attempts.remove(attempt) }
      attempt.unbind()
    }
  }

  internal inline fun <T> publish(
    context: Context,
    model: String,
    attempt: DownloadAttempt,
    generation: String?,
    block: () -> T,
  ): T = synchronized(slot(context, model)) {
    // Holding the monitor keeps cancelRequest from removing the generation between this check and
    // the end of the block.
    checkCurrent(context, model, attempt, generation)
    block()
  }

  private fun checkCurrent(
    context: Context,
    model: String,
    attempt: DownloadAttempt,
    generation: String?,
  ) {
    // The attempt's own check runs first. A null generation skips the preference comparison, but
    // removal still stops the attempt.
    attempt.check()
    synchronized(slot(context, model)) {
      if (slot(context, model).removing || generation != null &&
        prefs(context).getString(key(model, GENERATION), null) != generation) {
        throw CancellationException("Voice download cancelled; retry to resume.")
      }
    }
  }

  suspend fun <T> withRemoval(context: Context, model: String, block: () -> T): T {
    NeuralModelAssets.forModel(model)
    val slot = slot(context, model)
    return slot.control.withLock {
      withContext(Dispatchers.IO) {
        // Setting removing first makes waiting and new transfers fail at their next check, so the
        // transfer lock below is released soon.
        synchronized(slot) { slot.removing = true }
        try {
          cancelRequest(context, model)
          // The block runs while no transfer holds the files. removing is reset even if the block
          // throws.
          slot.transfer.withLock { block() }
        } finally {
          synchronized(slot) { slot.removing = false }
        }
      }
    }
  }
}
