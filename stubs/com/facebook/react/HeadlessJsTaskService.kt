// Stand-in for React Native's HeadlessJsTaskService (react-android is not served): a service that
// runs one JS task per start and stops once none is left.
package com.facebook.react

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener

abstract class HeadlessJsTaskService : Service(), HeadlessJsTaskEventListener {
  private val activeTasks = mutableSetOf<Int>()

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = getTaskConfig(intent) ?: return START_NOT_STICKY
    startTask(config)
    return START_REDELIVER_INTENT
  }

  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  protected fun startTask(config: HeadlessJsTaskConfig) {
    acquireWakeLockNow(this)
    // With no React context this stub throws, whereas React Native's service starts the React host
    // and runs the task once the context exists.
    val context = reactContext ?: error("No React context to run ${config.taskKey} in.")
    val tasks = HeadlessJsTaskContext.getInstance(context)
    tasks.addTaskListener(this)
    activeTasks += tasks.startTask(config)
  }

  override fun onHeadlessJsTaskStart(taskId: Int) {}

  override fun onHeadlessJsTaskFinish(taskId: Int) {
    activeTasks -= taskId
    if (activeTasks.isEmpty()) stopSelf()
  }

  /**
   * Unlike React Native's service, this stub does not release the wake lock here.
   */
  override fun onDestroy() {
    super.onDestroy()
    reactContext?.let { HeadlessJsTaskContext.getInstance(it).removeTaskListener(this) }
  }

  companion object {
    private var wakeLock: android.os.PowerManager.WakeLock? = null

    /** Keeps the CPU awake while headless tasks run. */
    @JvmStatic
    fun acquireWakeLockNow(context: android.content.Context) {
      if (wakeLock?.isHeld == true) return
      val power = context.getSystemService(android.os.PowerManager::class.java)
      wakeLock = power.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService::class.java.canonicalName)
        .apply { setReferenceCounted(false); acquire() }
    }
  }

  protected val reactHost: ReactHost?
    get() = (application as? ReactApplication)?.reactHost

  protected val reactContext: ReactContext?
    get() = reactHost?.currentReactContext
}
