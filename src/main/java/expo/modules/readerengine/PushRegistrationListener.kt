package expo.modules.readerengine

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import expo.modules.kotlin.Promise

// Bridges the Firebase retrieval result to the JavaScript promise.
internal class PushRegistrationListener(
  private val promise: Promise,
) : OnCompleteListener<String> {
  override fun onComplete(result: Task<String>) {
    // On success the task result is the push token string.
    if (result.isSuccessful) {
      promise.resolve(result.result)
      return
    }

    // The task's exception is passed as the cause.
    promise.reject("CLOUD_PUSH", "Could not register Android push notifications.", result.exception)
  }
}
