/*
 * Inspects a cached audio file against the chunk's text length.
 */
package expo.modules.readerengine

import java.io.File

private suspend fun adoptCachedQualityEntry(
    file: File,
    chunk: Chunk,
) = GeneratedAudioCache.inspect(file, chunk.text.length)
