/*
 * Pushes playback state every 100 ms while active, speaking and observed, then once more so
 * observers see the final state.
 */
package expo.modules.readerengine

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun notifyPlaybackState(service: ReaderPlaybackService) {
    while (currentCoroutineContext().isActive && service.speaking() && ReaderPlaybackService.playbackStateObservers.isNotEmpty()) {
        delay(100)
        service.pushPlaybackState()
    }
    service.pushPlaybackState()
}
