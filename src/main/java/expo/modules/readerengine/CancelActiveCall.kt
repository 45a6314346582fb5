/*
 * Wraps an OkHttp call as a no-argument function that cancels it.
 */
package expo.modules.readerengine

import okhttp3.Call

internal class CancelActiveCall(private val activeCall: Call) : () -> Unit {
  override fun invoke() = activeCall.cancel()
}
