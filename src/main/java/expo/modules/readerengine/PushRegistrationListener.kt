/*
 * Settles one JavaScript promise from a Firebase token task. On success it resolves with the
 * token, and otherwise it rejects with the task's exception as cause.
 */
package expo.modules.readerengine

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import expo.modules.kotlin.Promise

// Bridges the Firebase retrieval result to the JavaScript promise.
internal class PushRegistrationListener(
  private val promise: Promise,
) : OnCompleteListener<String> {
  override fun onComplete(task: Task<String>) {
    if (task.isSuccessful) {
      promise.resolve(task.result)
      return
    }

    // A cancelled task also lands here, and its exception may be null.
    promise.reject("CLOUD_PUSH", "Could not register Android push notifications.", task.exception)
  }
}
