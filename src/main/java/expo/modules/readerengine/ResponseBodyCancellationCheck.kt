/*
 * Throws CancellationException when either the registry attempt is marked cancelled or the OkHttp
 * call is cancelled. Otherwise it returns normally.
 */
package expo.modules.readerengine

import java.util.concurrent.CancellationException
import okhttp3.Call

internal class ResponseBodyCancellationCheck(
  private val attempt: RequestCancellationRegistry.Attempt,
  private val activeCall: Call,
) : () -> Unit {
  override fun invoke() {
    if (attempt.cancelled || activeCall.isCanceled()) throw CancellationException("Network request cancelled.")
  }
}
