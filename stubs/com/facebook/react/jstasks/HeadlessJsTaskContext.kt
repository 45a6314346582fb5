// Stand-in for React Native's headless JS tasks (react-android is not served). Starting a task hands
// its name and data to the JS runtime, which here is the host: it gets them through `runtime` and
// ends the task with finishTask, as the JS task's promise would.
package com.facebook.react.jstasks

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

class HeadlessJsTaskContext private constructor(private val context: ReactContext) {
  private val listeners = CopyOnWriteArraySet<HeadlessJsTaskEventListener>()
  private val active = mutableMapOf<Int, HeadlessJsTaskConfig>()
  private val handler = Handler(Looper.getMainLooper())
  val taskIdCounter = AtomicInteger()

  fun addTaskListener(listener: HeadlessJsTaskEventListener) { listeners += listener }

  fun removeTaskListener(listener: HeadlessJsTaskEventListener) { listeners -= listener }

  fun hasActiveTasks() = synchronized(active) { active.isNotEmpty() }

  fun isTaskRunning(taskId: Int) = synchronized(active) { taskId in active }

  fun startTask(config: HeadlessJsTaskConfig): Int = taskIdCounter.incrementAndGet().also { startTask(config, it) }

  fun startTask(config: HeadlessJsTaskConfig, taskId: Int) {
    synchronized(active) { active[taskId] = config }
    runtime(context, taskId, config.taskKey, config.data)
    listeners.forEach { it.onHeadlessJsTaskStart(taskId) }
    if (config.timeout > 0) handler.postDelayed({ finishTask(taskId) }, config.timeout)
  }

  fun finishTask(taskId: Int) {
    if (synchronized(active) { active.remove(taskId) } == null) return
    handler.post { listeners.forEach { it.onHeadlessJsTaskFinish(taskId) } }
  }

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    /** The JS side: receives each started task's id, name and data. */
    @JvmStatic
    var runtime: (ReactContext, Int, String, com.facebook.react.bridge.WritableMap) -> Unit = { _, _, _, _ -> }

    @JvmStatic
    fun getInstance(context: ReactContext) = synchronized(instances) {
      instances.getOrPut(context) { HeadlessJsTaskContext(context) }
    }
  }
}
