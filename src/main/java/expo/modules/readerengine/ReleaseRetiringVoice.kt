package expo.modules.readerengine

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun releaseRetiringVoice(retiringVoice: EnhancedVoice) = retiringVoice.release()

// Releases the retiring voice under its own lock, then the fast voice.
internal suspend fun ReaderPlaybackService.releaseRetiringVoice(retiringVoice: EnhancedVoice) {
    val context = coroutineContext
    synchronized(retiringVoice) {
        // Checked inside the lock, so a cancelled caller never releases the voice.
        context.ensureActive()
        retiringVoice.releaseIdle()
    }
    // Released outside the lock and skipped when null.
    fastVoice?.releaseIdle()
}
