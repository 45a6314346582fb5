/*
 * Renders one chunk's text, in the chunk's language, with the given voice into the temporary file.
 */
package expo.modules.readerengine

import java.io.File

private suspend fun ReaderPlaybackService.generateQualityChunk(
    voice: EnhancedVoice,
    chunk: Chunk,
    temporary: File
) = generateSpeech(voice, chunk.text, temporary, chunk.language)
