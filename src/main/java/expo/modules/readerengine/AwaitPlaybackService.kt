package expo.modules.readerengine

import kotlinx.coroutines.delay

/**
 * Waits until the playback service instance is available, polling every 25 ms, instead of throwing
 * when it is not ready yet.
 */
internal suspend fun awaitPlaybackService(): ReaderPlaybackService {
  // There is no timeout; cancelling the caller ends the wait during delay.
  while (true) {
    ReaderPlaybackService.instance?.let { return it }
    delay(25)
  }
}
