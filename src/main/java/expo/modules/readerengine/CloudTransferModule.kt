/*
 * Exposes a "ReaderCloud" module to JavaScript with three async calls. One fetches the Firebase
 * push token, one schedules a transfer through CloudTransferWorker, and one reports a session's
 * outcome to the completion it waits on.
 */
package expo.modules.readerengine

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CloudTransferModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ReaderCloud")
    AsyncFunction("pushToken") { promise: Promise ->
      val context = checkNotNull(appContext.reactContext)
      // With no Firebase app initialized, the promise is rejected here and the lambda returns
      // before FirebaseMessaging is ever reached.
      if (FirebaseApp.getApps(context).isEmpty()) {
        promise.reject("CLOUD_NOT_CONFIGURED", "Push receiving is not configured in this build. Add AUDIOREADING_GOOGLE_SERVICES_FILE and rebuild. Foreground receiving still works.", null)
        return@AsyncFunction
      }
      val messaging = synchronized(FirebaseMessaging::class.java) {
        FirebaseMessaging.getInstance()
      }
      // The promise is settled later by PushRegistrationListener when the token task finishes, not
      // when this lambda returns.
      messaging.token.addOnCompleteListener(PushRegistrationListener(promise))
    }
    AsyncFunction("schedule") {
      val context = checkNotNull(appContext.reactContext)
      CloudTransferWorker.schedule(context, false)
    }
    AsyncFunction("finish") { session: String, ok: Boolean ->
      CloudTransferWorker.completions[session]?.complete(ok)
      Unit
    }
  }
}
