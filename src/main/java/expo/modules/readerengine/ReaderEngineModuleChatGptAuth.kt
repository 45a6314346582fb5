/*
 * Runs a browser-based ChatGPT sign-in. It opens a local callback socket, launches the browser
 * inside an authorization session, waits on the socket for the callback, brings the reader
 * forward, and resolves the promise with the callback's result. Every wait draws on one deadline
 * taken at the start. Closing the socket is handed to the session and also runs in the finally
 * block. Each kind of failure maps to its own rejection code.
 */
package expo.modules.readerengine

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import expo.modules.kotlin.Promise
import java.net.BindException
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.AuthorizationUnavailable
import unnamed.isPrivateBrowserSupported

internal suspend fun ReaderEngineModule.chatGptAuth(url: String, privateBrowser: Boolean, promise: Promise, state: String) {
  try {
    // The sign-in has five minutes to complete.
    val deadline = SystemClock.elapsedRealtime() + 300_000L
    val browserUri = Uri.parse(url)
    val browser = AuthorizationBrowser.intent(browserUri, privateBrowser, privateBrowser && context.isPrivateBrowserSupported())
    val socket = withContext(Dispatchers.IO) { authorization.open() }
    try {
      val code = AuthorizationSessionService.withSession(context, { authorization.close(socket) }) {
        // A private-browser launch needs a current activity. requireNotNull throws when there is
        // none, and the generic Exception branch reports that.
        if (privateBrowser) {
          requireNotNull(appContext.currentActivity).startActivity(browser)
        } else {
          context.startActivity(browser)
        }
        val callback = withContext(Dispatchers.IO) {
          // The remaining time is clamped to at least 1 ms, so an already elapsed deadline still
          // passes a positive timeout. For example, 2 ms past the deadline gives -2, which becomes
          // 1.
          authorization.await(socket, state, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1))
        }
        // Bring the reader back to the front once the browser has delivered the callback.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
          context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
        // Waits until readerForeground holds, within whatever remains of the same deadline.
        AuthorizationReturnGate.awaitForeground(socket, deadline - SystemClock.elapsedRealtime()) { readerForeground }
        callback
      }
      promise.resolve(code)
    } finally {
      authorization.close(socket)
    }
  } catch (error: PrivateBrowserUnavailable) {
    promise.reject("CHATGPT_PRIVATE_BROWSER", error.message, null)
  } catch (_: BindException) {
    promise.reject(
      "CHATGPT_AUTH_PORT",
      "Another app is using the ChatGPT callback port (1455). Close that connection and retry. Local reading is still available.",
      null,
    )
  } catch (_: SocketTimeoutException) {
    promise.reject(
      "CHATGPT_AUTH_TIMEOUT",
      "ChatGPT sign-in expired after five minutes. Start a new sign-in from the reader; an old browser link cannot complete it.",
      null,
    )
  } catch (_: SocketException) {
    promise.reject("CHATGPT_AUTH_CANCELLED", "ChatGPT sign-in was cancelled. Start a new sign-in when ready.", null)
  } catch (_: AuthorizationUnavailable) {
    promise.reject(
      "CHATGPT_AUTH_START",
      "Android could not keep the sign-in connection active. Return to the reader and retry.",
      null,
    )
  } catch (_: Exception) {
    // Any other failure ends here, including a missing current activity.
    promise.reject("CHATGPT_AUTH", "ChatGPT authorization was cancelled, failed or timed out. You can retry; local reading is still available.", null)
  }
}
