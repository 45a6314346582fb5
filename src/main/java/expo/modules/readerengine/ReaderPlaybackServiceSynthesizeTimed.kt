/*
 * Runs timed synthesis one chunk at a time under synthesisGate, giving up if the coroutine was
 * cancelled while it waited, and sets the voice's pronunciations under the voice's own lock before
 * synthesizing.
 */
package expo.modules.readerengine

import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun ReaderPlaybackService.synthesizeTimedChunk(
    target: EnhancedVoice, passage: String, chunk: Chunk, output: File, pronunciations: Map<String, String>,
): TimedSpeech = synthesisGate.withLock {
    currentCoroutineContext().ensureActive()
    synchronized(target) { target.configurePronunciations(pronunciations) }
    // An empty passage selects the overload that takes no passage context.
    if (passage.isEmpty()) target.synthesizeTimed(chunk.text, output)
    else target.synthesizeTimed(chunk.text, output, passage)
}
