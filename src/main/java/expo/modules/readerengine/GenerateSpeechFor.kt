/*
 * Synthesizes one chunk into temp, passing its text and language to generateSpeech.
 */
package expo.modules.readerengine

import java.io.File

internal suspend fun ReaderPlaybackService.generateSpeechFor(
    adapter: EnhancedVoice,
    chunk: Chunk,
    temp: File
): TimedSpeech = generateSpeech(adapter, chunk.text, temp, chunk.language)
