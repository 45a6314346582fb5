// Stand-in for React Native's headless JS tasks (react-android is not served): what task to run, with what data.
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long = 0,
  val isAllowedInForeground: Boolean = false,
  val retryPolicy: HeadlessJsTaskRetryPolicy = NoRetryPolicy.INSTANCE,
)

/** Whether a failed task is started again; the app's tasks are not. */
interface HeadlessJsTaskRetryPolicy {
  fun canRetry(): Boolean
}

class NoRetryPolicy private constructor() : HeadlessJsTaskRetryPolicy {
  override fun canRetry() = false

  companion object {
    @JvmField
    val INSTANCE = NoRetryPolicy()
  }
}

interface HeadlessJsTaskEventListener {
  fun onHeadlessJsTaskStart(taskId: Int)

  fun onHeadlessJsTaskFinish(taskId: Int)
}
