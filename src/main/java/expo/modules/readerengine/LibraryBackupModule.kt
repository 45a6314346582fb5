/*
 * Exposes a native module named LibraryBackupTransfer whose async functions save or share a backup
 * archive and stage, identify, install or discard a restore. Each function launches in one module
 * scope, does its file work on the IO dispatcher and settles its promise once. Saving takes two
 * steps: the save function stores a single pending record and opens the destination picker, then
 * the activity-result handler consumes that record, rechecks the archive and copies it into the
 * chosen content URI. OnDestroy rejects any save still waiting and cancels the scope.
 */
package expo.modules.readerengine

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LibraryBackupModule : Module() {
  /**
   * Carries what the activity-result handler needs to finish a save after the picker returns: the
   * archive, its expected hash and the caller's promise.
   */
  data class Save(
    val file: File,
    val hash: String,
    val promise: Promise,
  )

  /**
   * SupervisorJob keeps one failed launch from cancelling the others; blocks start on the main
   * dispatcher and switch to IO only for file work.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Tags the picker launch so OnActivityResult can ignore results with any other request code.
   */
  private val requestCode = 59431
  /**
   * Non-null only while a picker opened by save is waiting for its result, which allows one save
   * in flight at a time.
   */
  private var pending: Save? = null

  override fun definition() = ModuleDefinition {
    Name("LibraryBackupTransfer")

    AsyncFunction("save") { path: String, hash: String, promise: Promise ->
      scope.launch {
        try {
          val context = requireNotNull(appContext.reactContext)
          val file = withContext(Dispatchers.IO) { LibraryBackupTransfer.verifiedArchive(context, path, hash) }
          val activity = appContext.currentActivity ?: throw IllegalArgumentException("Open AudioReading to save a backup.")
          // This check runs after the archive is verified, so a second call does that work before
          // it is refused, and the first save's promise is left alone.
          if (pending != null) throw IllegalStateException("A backup destination picker is already open.")
          pending = Save(file, hash, promise)
          // If launching the picker throws, the record is cleared so later saves are not blocked,
          // and the outer catch then rejects this promise.
          try {
            activity.startActivityForResult(LibraryBackupTransfer.createIntent(), requestCode)
          } catch (error: Exception) {
            pending = null
            throw error
          }
        } catch (error: Exception) {
          promise.reject("BACKUP_SAVE", error.message, error)
        }
      }
    }

    AsyncFunction("share") { path: String, hash: String, promise: Promise ->
      scope.launch {
        try {
          val context = requireNotNull(appContext.reactContext)
          val file = withContext(Dispatchers.IO) { LibraryBackupTransfer.verifiedArchive(context, path, hash) }
          val activity = appContext.currentActivity ?: throw IllegalArgumentException("Open AudioReading to share a backup.")
          // The authority is the package name plus ".librarybackup". It must match a FileProvider
          // declared with that authority, or getUriForFile throws and the promise is rejected.
          val uri = FileProvider.getUriForFile(context, "${context.packageName}.librarybackup", file)
          val intent = LibraryBackupTransfer.shareIntent(uri)
          activity.startActivity(Intent.createChooser(intent, "Share backup"))
          // This resolves as soon as the chooser is started, not when the share completes.
          promise.resolve(null)
        } catch (error: Exception) {
          promise.reject("BACKUP_SHARE", error.message, error)
        }
      }
    }

    AsyncFunction("stageRestore") { uri: String, promise: Promise ->
      scope.launch {
        try {
          val result = withContext(Dispatchers.IO) { LibraryMergeArchive.stage(requireNotNull(appContext.reactContext), uri) }
          // The result of stage is returned to the caller as its string form.
          promise.resolve(result.toString())
        } catch (error: Exception) {
          promise.reject("BACKUP_RESTORE", error.message, error)
        }
      }
    }

    AsyncFunction("sourceIdentities") { sources: String, promise: Promise ->
      scope.launch {
        try {
          val result = withContext(Dispatchers.IO) { LibraryMergeArchive.hashes(requireNotNull(appContext.reactContext), sources) }
          promise.resolve(result.toString())
        } catch (error: Exception) {
          promise.reject("BACKUP_IDENTITY", error.message, error)
        }
      }
    }

    // The ids and checkpoints strings are passed through to install unchanged, and the promise
    // resolves with null on success.
    AsyncFunction("installRestore") { token: String, ids: String, checkpoints: String, promise: Promise ->
      scope.launch {
        try {
          withContext(Dispatchers.IO) { LibraryMergeArchive.install(requireNotNull(appContext.reactContext), token, ids, checkpoints) }
          promise.resolve(null)
        } catch (error: Exception) {
          promise.reject("BACKUP_COMMIT", error.message, error)
        }
      }
    }

    AsyncFunction("discardRestore") { token: String, promise: Promise ->
      scope.launch {
        try {
          withContext(Dispatchers.IO) { LibraryMergeArchive.discard(requireNotNull(appContext.reactContext), token) }
          promise.resolve(null)
        } catch (error: Exception) {
          promise.reject("BACKUP_CLEANUP", error.message, error)
        }
      }
    }

    OnActivityResult { _, payload ->
      if (payload.requestCode != requestCode) return@OnActivityResult
      // A result that arrives with no pending record, for example after OnDestroy cleared it, is
      // dropped.
      val operation = pending ?: return@OnActivityResult
      // The record is cleared before any async work, so a new save can start while this one
      // copies.
      pending = null
      // Any result other than RESULT_OK, such as the user backing out, resolves with cancelled
      // true rather than rejecting.
      if (payload.resultCode != Activity.RESULT_OK) {
        operation.promise.resolve(mapOf("cancelled" to true))
        return@OnActivityResult
      }
      scope.launch {
        try {
          val uri = payload.data?.data ?: throw IllegalArgumentException("No backup destination was returned.")
          // Only content URIs are accepted, since the output is opened through the content
          // resolver.
          if (uri.scheme != "content") throw IllegalArgumentException("Invalid backup destination.")
          val context = requireNotNull(appContext.reactContext)
          withContext(Dispatchers.IO) {
            // Verify the archive before the destination is opened for writing.
            val source = LibraryBackupTransfer.verifiedArchive(context, operation.file.path, operation.hash)
            // openOutputStream can return null, so requireNotNull turns that case into this
            // message.
            val output = requireNotNull(context.contentResolver.openOutputStream(uri, "w")) { "Cannot write to this destination." }
            // use closes the stream even when the copy throws.
            output.use { stream ->
              LibraryBackupTransfer.copyVerified(source, operation.hash, stream)
            }
          }
          // The promise resolves with cancelled false only after the copy returns without
          // throwing.
          operation.promise.resolve(mapOf("cancelled" to false))
        } catch (error: Exception) {
          operation.promise.reject("BACKUP_SAVE", error.message, error)
        }
      }
    }

    OnDestroy {
      // Settle a save still waiting on the destination picker before the scope is cancelled.
      pending?.promise?.reject("BACKUP_CANCELLED", "Backup picker closed. Save the backup again.", null)
      pending = null
      scope.cancel()
    }
  }
}
