/*
 * Runs each paper-preparation run as a headless JS task inside this service, keyed by document id
 * plus run token. onStartCommand puts the service in the foreground (except for recovery starts),
 * looks up the coordinator's expected session, records an Owned entry, arms a 30-minute ownership
 * deadline and hands the task to launchTask. Every run ends through finish, either when the
 * coordinator reports it or after yieldRun sends "yield" and records "yielded". The maps are
 * changed on the main thread: finish, progress and stopped post to the main-looper handler. The
 * service stops itself once nothing is owned or pending and a start has been acknowledged.
 */
package expo.modules.readerengine

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.NoRetryPolicy
import com.facebook.react.runtime.ReactHostImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import unnamed.ForegroundServices
import unnamed.HeadlessTaskSupport
import unnamed.HostCallable
import unnamed.TaskContextLookup
import unnamed.TaskRunner

/**
 * Foreground service that runs paper preparation as a headless JS task and
 * reports the end of each owned run back to PaperPreparationCoordinator.
 */
class PaperPreparationService : HeadlessJsTaskService() {
  companion object {
    /**
     * Set in onCreate and cleared in onDestroy; volatile so callers on other threads see the
     * current instance.
     */
    @Volatile internal var active: PaperPreparationService? = null
    /**
     * Returns the IllegalStateException or SecurityException thrown by start, or null when start
     * succeeds; any other exception propagates to the caller.
     */
    internal fun foregroundAdmission(start: () -> Unit): Exception? = try {
      start()
      null
    } catch (exception: IllegalStateException) {
      exception
    } catch (exception: SecurityException) {
      exception
    }

    // How long a stopping run may settle before it is finished as stopped.
    const val STOP_SETTLEMENT_MS = 30_000L
  }

  // A run owned by this service; the session's generation tells attempts
  // that share one document id and run token apart.
  internal data class Owned(
    val session: PaperPreparationCoordinator.Session,
    val deadline: Runnable,
    val recovery: Boolean,
  ) {
    val id: String
      get() = session.id
    val token: String
      get() = session.token
    /**
     * Set once by stopped; when it is non-null, a stop fallback is already armed for this run.
     */
    var stopDeadline: Runnable? = null
  }
  /**
   * SupervisorJob keeps one failed control coroutine from cancelling the others.
   */
  private val controlScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Stays false until a start command gets past foreground admission, so flushFinished cannot stop
   * the service before the first run is accepted.
   */
  private var acknowledged = false
  private val handler = Handler(Looper.getMainLooper())
  private val owned = mutableMapOf<String, Owned>()
  private val tasks = mutableMapOf<Int, Owned>()
  /**
   * Owned runs whose headless task has not been dispatched yet.
   */
  private val pending = mutableSetOf<Owned>()
  private val hostListeners = mutableSetOf<ReactInstanceEventListener>()
  /**
   * Stopping also waits until the coordinator has no acknowledgement outstanding.
   */
  private fun flushFinished() {
    if (owned.isEmpty() && pending.isEmpty() &&
      !PaperPreparationCoordinator.pendingAcknowledgement() &&
      acknowledged
    ) {
      stopSelf()
    }
  }
  private fun launchTask(current: Owned, config: HeadlessJsTaskConfig) {
    HeadlessTaskSupport.prepareService(this)
    fun dispatch(context: ReactContext) {
      pending.remove(current)
      // An identity check: if the run was finished or replaced while waiting for a React context,
      // the task is not started.
      if (owned["${current.id}:${current.token}"] !== current) {
        flushFinished()
        return
      }
      try {
        val manager = TaskContextLookup.forContext(context)
        manager.addTaskListener(this)
        // Taking the next id and starting the task under one lock keeps the pair atomic for any
        // other code that locks the same manager.
        val id = synchronized(manager) {
          manager.taskIdCounter.incrementAndGet().also { manager.startTask(config, it) }
        }
        tasks[id] = current
      } catch (_: Exception) {
        // If the task cannot start, the run is yielded so the coordinator still records its end.
        yieldRun(current.session)
      }
    }
    val reactContext = reactContext
    if (reactContext != null) {
      dispatch(reactContext)
      return
    }
    val host = reactHost ?: error("Expo application ReactHost unavailable.")
    val listener = object : ReactInstanceEventListener {
      override fun onReactContextInitialized(context: ReactContext) {
        (host as ReactHostImpl).r.remove(this)
        hostListeners.remove(this)
        // Posted so that dispatch runs on the main thread, like every other change to the maps.
        handler.post { dispatch(context) }
      }
    }
    // Tracked so onDestroy can detach any listener that never fired.
    hostListeners += listener
    (host as ReactHostImpl).r.add(listener)
    TaskRunner.call(HostCallable(host, 0), host.d)
  }
  /**
   * Sends "yield" to the coordinator and ignores any failure, then records the run as "yielded"
   * and releases local ownership, in that order.
   */
  private fun yieldRun(session: PaperPreparationCoordinator.Session) {
    controlScope.launch {
      try {
        PaperPreparationCoordinator.control(
          this@PaperPreparationService,
          session.id,
          session.token,
          "yield",
          session
        )
      } catch (_: Throwable) {}
      PaperPreparationCoordinator.finish(
        this@PaperPreparationService,
        session.id,
        session.token,
        session.generation,
        "yielded"
      )
      finish(session.id, session.token, session.generation)
    }
  }
  internal fun finish(
    documentId: String,
    runToken: String,
    generation: String,
  ) {
    // Ignored when the key is absent or the generation differs. For example, if attempt g1 is
    // finished after g2 has taken the same id and token, the call returns and g2 stays owned.
    handler.post {
      val key = "$documentId:$runToken"
      val current = owned[key] ?: return@post
      if (current.session.generation != generation) return@post
      owned.remove(key)
      handler.removeCallbacks(current.deadline)
      current.stopDeadline?.let(handler::removeCallbacks)
      pending.remove(current)
      flushFinished()
    }
  }
  override fun onCreate() {
    super.onCreate()
    active = this
  }
  override fun onDestroy() {
    // Cancels each run's timers and yields it.
    owned.values.toList().forEach {
      handler.removeCallbacks(it.deadline)
      it.stopDeadline?.let(handler::removeCallbacks)
      yieldRun(it.session)
    }
    hostListeners.toList().forEach {
      reactHost?.let { host -> (host as ReactHostImpl).r.remove(it) }
    }
    hostListeners.clear()
    pending.clear()
    active = null
    super.onDestroy()
  }
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val documentId = intent?.getStringExtra("documentId")
    val runToken = intent?.getStringExtra("runToken")
    // A start without both ids ends only this start id.
    if (documentId.isNullOrEmpty() || runToken.isNullOrEmpty()) {
      stopSelf(startId)
      return START_NOT_STICKY
    }
    val recovery = intent.getBooleanExtra("recovery", false)
    if (!recovery) {
      // Recovery starts skip this block and are never put in the foreground here.
      val visibleName = intent.getStringExtra("title") ?: "Resuming saved progress"
      val placard = PaperPreparationNotifications.notification(
        this,
        documentId,
        runToken,
        visibleName
      )
      foregroundAdmission {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ForegroundServices.start(this, placard)
        } else {
          startForeground(PaperPreparationNotifications.NOTIFICATION, placard)
        }
      }?.let { error ->
        intent.getStringExtra("session")?.let { sessionId ->
          PaperPreparationCoordinator.expected(
            documentId,
            runToken,
            sessionId
          )?.started?.completeExceptionally(error)
          // When admission fails, the waiter on started receives the error and the expected
          // session is recorded as yielded.
          PaperPreparationCoordinator.finish(
            this,
            documentId,
            runToken,
            sessionId,
            "yielded"
          )
        }
        // Other runs may still be owned, so the service stops only if there are none.
        if (owned.isEmpty()) stopSelf(startId)
        return START_NOT_STICKY
      }
    }
    acknowledged = true
    val sessionId = intent.getStringExtra("session") ?: return START_NOT_STICKY
    val session =
      PaperPreparationCoordinator.expected(documentId, runToken, sessionId) ?: run {
        flushFinished()
        return START_NOT_STICKY
      }
    // Tells the waiter that this service accepted the session, even if the key is already owned
    // below.
    session.started.complete(Unit)
    val key = "$documentId:$runToken"
    // A repeated start for a key that is already owned does not launch a second task.
    if (owned.containsKey(key)) return START_NOT_STICKY
    val configuredRecovery = intent.getBooleanExtra("recovery", false)
    val deadline = Runnable { yieldRun(session) }
    val current = Owned(session, deadline, configuredRecovery)
    owned[key] = current
    pending += current
    // 1,800,000 ms is 30 minutes. When it elapses without a finish, the run is yielded.
    handler.postDelayed(deadline, 1_800_000L)
    val payload = Arguments.createMap().apply {
      putString("id", documentId)
      putString("token", runToken)
      putString("session", sessionId)
    }
    // The task timeout runs slightly past the ownership deadline.
    launchTask(current, HeadlessJsTaskConfig("ReaderPaperPreparation", payload, 1_820_000L, true, NoRetryPolicy.INSTANCE))
    return START_NOT_STICKY
  }
  override fun onHeadlessJsTaskStart(taskId: Int) {}
  override fun onHeadlessJsTaskFinish(taskId: Int) {
    val current = tasks.remove(taskId) ?: return
    // If the JS task ends while the same entry still owns its key, the run is yielded. A run that
    // was already finished or replaced is only forgotten.
    if (owned["${current.id}:${current.token}"] === current) yieldRun(current.session)
    flushFinished()
  }
  // Called when the foreground service reaches its time limit: every owned run
  // is yielded before the service stops.
  override fun onTimeout(startId: Int, fgsType: Int) {
    // Yields every owned run.
    owned.values.toList().forEach { yieldRun(it.session) }
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }
  internal fun progress(
    documentId: String,
    runToken: String,
    phase: String,
    completed: Int,
    total: Int,
  ) {
    handler.post {
      // Updates for runs that are not owned are dropped.
      if (!owned.containsKey("$documentId:$runToken")) return@post

      // Map each preparation phase to its notification title plus completion progress.
      val title = when (phase) {
        "analyzing" -> "Reading paper structure"
        "rewriting" -> "Preparing listening text"
        "coherence-review" -> "Checking listening flow"
        "fidelity-review" -> "Checking source fidelity"
        "final-review" -> "Checking complete edition"
        "stopping" -> "Stopping paper preparation"
        else -> "Preparing paper"
      }
      // With completed 7 and total 5, the count is clamped to 5 / 5. A total of 0 or less shows no
      // count.
      val counter = if (total > 0) " · ${completed.coerceIn(0, total)} / $total" else ""
      val current = owned["$documentId:$runToken"]
      // Recovery runs update a separate notification id.
      val notificationId = if (current?.recovery == true) PaperPreparationNotifications.RECOVERY_NOTIFICATION else PaperPreparationNotifications.NOTIFICATION
      getSystemService(NotificationManager::class.java).notify(
        notificationId,
        PaperPreparationNotifications.notification(
          this,
          documentId,
          runToken,
          title + counter
        )
      )
    }
  }
  internal fun stopped(documentId: String, runToken: String) {
    handler.post {
      val item = owned["$documentId:$runToken"] ?: return@post
      // Repeated stop reports keep the first fallback.
      if (item.stopDeadline != null) return@post
      // The ownership deadline is replaced by the shorter 30-second settlement window; if the run
      // does not finish in that window, it is recorded as "stopped".
      handler.removeCallbacks(item.deadline)
      val fallback = Runnable {
        controlScope.launch {
          PaperPreparationCoordinator.finish(
            this@PaperPreparationService,
            documentId,
            runToken,
            item.session.generation,
            "stopped"
          )
          finish(documentId, runToken, item.session.generation)
        }
      }
      item.stopDeadline = fallback
      handler.postDelayed(fallback, STOP_SETTLEMENT_MS)
      // A total of 0 shows the stopping title without a count.
      progress(documentId, runToken, "stopping", 0, 0)
    }
  }
}
