/*
 * Keeps one in-memory session for each document and run token, and ties it to a foreground service
 * and a delayed WorkManager recovery job. begin records the session, enqueues the recovery work,
 * starts PaperPreparationService, and then suspends until the session's started deferred
 * completes. Later calls check the generation string before they act, so a stale caller cannot
 * change a newer session: bind sets the executor, remaining reads the time left, control applies
 * stop or yield, and finish ends the session. Each function registered in controls is called for
 * every accepted command.
 */
package expo.modules.readerengine

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

internal object PaperPreparationCoordinator {
    const val RECOVERY = "recovery"
    const val USER_SLICE_MS = 30L * 60L * 1000L
    const val RECOVERY_SLICE_MS = 30L * 60L * 1000L
    const val TASK = "ReaderPaperPreparation"

    /**
     * One run attempt. begin waits on started, and finish completes completion with the outcome
     * string. deadline is fixed when the session is built: a session created at elapsed time 1,000
     * ms gets a deadline of 1,801,000 ms.
     */
    class Session(val id: String, val token: String, val generation: String) {
        val completion = CompletableDeferred<String>()
        val started = CompletableDeferred<Unit>()
        val deadline = SystemClock.elapsedRealtime() + USER_SLICE_MS
        @Volatile
        var executor: String? = null
            private set

        @Synchronized
        fun bind(owner: String) {
            // The first owner may bind, and the same owner may bind again; a different owner
            // throws IllegalStateException.
            check(executor == null || executor == owner)
            executor = owner
        }
    }
    /**
     * Listeners keyed by any object; each receives id, token, generation and command.
     */
    val controls = ConcurrentHashMap<Any, (String, String, String, String) -> Unit>()
    private val sessions = ConcurrentHashMap<String, Session>()

    private fun key(id: String, token: String) = "$id:$token"

    // Registers a session unless another generation is already active for the same run.
    fun register(id: String, token: String, generation: String = UUID.randomUUID().toString()): Session {
        val created = Session(id, token, generation)
        // If a session already exists for this key, that existing object is used and created is
        // discarded; a matching generation returns it, and any other generation throws.
        val active = sessions.putIfAbsent(key(id, token), created) ?: created
        if (active.generation != generation) {
            error("Another native preparation session is active.")
        }
        return active
    }

    // Enqueues recovery work before starting the foreground service, then waits for the service to acknowledge.
    suspend fun begin(
        context: Context,
        id: String,
        token: String,
        title: String,
        generation: String,
        store: PaperPreparationStore = PaperPreparationStore(context),
    ): Boolean {
        // Eligibility is checked before anything is registered or enqueued.
        if (!store.eligible(id, token)) {
            error("Preparation run is no longer eligible.")
        }
        val session = Session(id, token, generation)
        val active = sessions.putIfAbsent(key(id, token), session) ?: session
        // Unlike register, a generation clash returns false instead of throwing.
        if (active.generation != generation) {
            return false
        }
        try {
            // enqueue blocks until WorkManager has recorded the job, so recovery work exists
            // before the service is asked to start.
            enqueue(context, id, token)
            ContextCompat.startForegroundService(
                context,
                Intent(context, PaperPreparationService::class.java)
                    .putExtra(ID, id)
                    .putExtra(TOKEN, token)
                    .putExtra(TITLE, title.take(120))
                    .putExtra(SESSION, generation),
            )
            // If nothing completes started within 5 s, the timeout throws; the catch finishes the
            // session as "yielded", which leaves the recovery work queued.
            withTimeout(5_000L) { active.started.await() }
            return true
        } catch (error: Exception) {
            finish(context, id, token, generation, "yielded")
            throw error
        }
    }

    // Only the current session can become the native executor.
    fun bind(id: String, token: String, generation: String, executor: String): Boolean {
        val session = expected(id, token, generation) ?: return false
        session.bind(executor)
        return true
    }

    // Handles "stop" and "yield"; a yield applies only to the exact active session.
    fun control(context: Context, id: String, token: String, command: String, session: Session? = null): Boolean {
        // stop goes straight to the store, with or without a session; yield needs the exact
        // registered Session object and releases either the bound executor's claim or the
        // unclaimed generation.
        val accepted = if (command == "stop") {
            PaperPreparationStore(context).stop(id, token)
        } else {
            command == "yield" &&
                session != null &&
                expected(id, token, session.generation) === session &&
                (session.executor?.let { PaperPreparationStore(context).yield(id, token, it) } ?: PaperPreparationStore(context).yieldUnclaimed(id, token, session.generation))
        }
        if (!accepted) return false
        // A failure in one listener is swallowed, and the others still run; the generation comes
        // from the given session, then from the active one, and otherwise is empty.
        controls.values.forEach { runCatching { it(id, token, session?.generation ?: active(id, token)?.generation.orEmpty(), command) } }
        // A stop cancels the recovery work once no session is active.
        if (command == "stop" && active(id, token) == null) {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(workName(id, token))
        }
        return true
    }

    fun active(id: String, token: String): Session? = sessions[key(id, token)]

    /**
     * True while any registered session still waits for its acknowledgement.
     */
    fun pendingAcknowledgement(): Boolean = sessions.values.any { !it.started.isCompleted }

    fun finish(context: Context, id: String, token: String, generation: String, outcome: String) {
        // Any other outcome string is ignored, and the session stays registered.
        if (outcome !in setOf("complete", "stopped", "failed", "ineligible", "yielded")) return
        val session = expected(id, token, generation) ?: return
        // Two-argument remove succeeds only if this same object is still mapped, so a session that
        // has replaced it is left alone.
        if (!sessions.remove(key(id, token), session)) return
        session.completion.complete(outcome)
        // After a yield the recovery job stays queued so the run can be resumed later.
        if (outcome != "yielded") WorkManager.getInstance(context.applicationContext).cancelUniqueWork(workName(id, token))
    }

    fun remaining(id: String, token: String, generation: String): Long {
        val session = expected(id, token, generation) ?: return 0L
        // Never negative: a deadline of 1,801,000 ms read at 2,000,000 ms gives 0.
        return maxOf(0L, session.deadline - SystemClock.elapsedRealtime())
    }

    fun expected(id: String, token: String, generation: String): Session? = active(id, token)?.takeIf { it.generation == generation }

    fun enqueue(context: Context, id: String, token: String) {
        // The work runs no earlier than 150 s from now, needs a connected network and storage that
        // is not low, and retries with exponential backoff starting at 30 s.
        val request = OneTimeWorkRequestBuilder<PaperPreparationRecoveryWorker>()
            .setInputData(workDataOf(ID to id, TOKEN to token))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresStorageNotLow(true)
                    .build(),
            )
            .setInitialDelay(150L, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
            .addTag(workName(id, token))
            .build()
        // KEEP leaves any existing work under this name in place and drops the new request; get()
        // blocks the calling thread until the enqueue is done.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(workName(id, token), ExistingWorkPolicy.KEEP, request)
            .result
            .get()
    }

    internal fun workName(id: String, token: String) = "paper-preparation:${key(id, token)}"

    const val ID = "documentId"
    const val TOKEN = "runToken"
    const val SESSION = "session"
    const val TITLE = "title"
}
