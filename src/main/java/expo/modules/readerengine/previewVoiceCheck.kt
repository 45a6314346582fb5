/*
 * Plays a voice preview and reports whether it finished.
 */
package expo.modules.readerengine

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

suspend fun previewVoiceCheck(module: ReaderEngineModule): Boolean = try {
  module.engine().previewVoice()
  true
} catch (_: TimeoutCancellationException) {
  error("Voice preview timed out. Try again.")
} catch (_: CancellationException) {
  false
}
