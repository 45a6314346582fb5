/*
 * Releases the voice's idle resources while holding its lock, unless the calling scope is already
 * cancelled.
 */
package expo.modules.readerengine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private suspend fun CoroutineScope.releaseVoiceIdle(target: EnhancedVoice) {
    synchronized(target) {
        ensureActive()
        target.releaseIdle()
    }
}
