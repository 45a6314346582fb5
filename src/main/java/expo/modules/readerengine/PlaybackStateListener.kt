/*
 * Forwards each playback state string to JavaScript as an onPlaybackState event with a single
 * state field.
 */
package expo.modules.readerengine

internal class PlaybackStateListener(
  private val module: ReaderEngineModule
) : (String) -> Unit {
  override fun invoke(state: String) {
    module.sendEvent("onPlaybackState", mapOf("state" to state))
  }
}
