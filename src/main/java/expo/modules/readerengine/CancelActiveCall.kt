package expo.modules.readerengine

import unnamed.ActiveCall

/**
 * Wraps cancelling one call as a no-argument function that can be passed as a callback.
 */
internal class CancelActiveCall(private val activeCall: ActiveCall) : () -> Unit {
  override fun invoke() = activeCall.cancel()
}
