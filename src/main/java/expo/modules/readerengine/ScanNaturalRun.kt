/*
 * Walks forward from a paragraph and character position, collecting consecutive enhanced-offline
 * chunks whose audio is already cached as spans with their durations. Scanning stops at the
 * traversal end, a non-enhanced chunk, a cache miss, 4000 spans, or an epoch change.
 */
package expo.modules.readerengine

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

private suspend fun ReaderPlaybackService.scanNaturalRun(
    startIndex: Int,
    startChar: Int,
    generation: Int,
    target: EnhancedVoice
) {
    var nextIndex = startIndex
    var nextChar = startChar
    val run = mutableListOf<ReaderPlaybackService.NaturalSpan>()
    var reachedEnd = false
    while (generation == epoch && run.size < 4000) {
        val (paragraph, character) = traversalCursor(nextIndex, nextChar)
        if (paragraph >= traversalStop()) {
            reachedEnd = true
            break
        }
        val (chunk, after) = buildSpanChunk(paragraph, character)
        // Checked before the cache lookup, so a chunk with another voice ends the run even if it
        // has cached audio.
        if (chunk.voice != "enhanced-offline") break
        val key = "${cacheKey(chunk, "enhanced-offline", target)}.wav"
        val entry = withContext(Dispatchers.IO) {
            scanNaturalRunEntry(File(cache, key), chunk)
        } ?: break
        run += ReaderPlaybackService.NaturalSpan(
            paragraph,
            character,
            after,
            chunk.nextOffset,
            unitIndices.getValue(chunk.parts.last().unitId),
            entry.audio.durationMs
        )
        nextIndex = after
        nextChar = chunk.nextOffset
        // Give other coroutines a turn during long scans.
        if (run.size % 16 == 0) yield()
    }
    // A stale generation or a run stored meanwhile discards this scan rather than mixing spans.
    if (generation != epoch || naturalRun.isNotEmpty()) return
    naturalRun.addAll(run)
    // Complete only when the traversal end was reached with at least one span, so an empty scan
    // never counts.
    naturalComplete = reachedEnd && run.isNotEmpty()
}
