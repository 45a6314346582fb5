/*
 * Synthesizes timed audio for a chunk, passing its language only when it is non-empty.
 */
package expo.modules.readerengine

import java.io.File

private suspend fun synthesizeChunk(chunk: Chunk, adapter: EnhancedVoice, temporary: File) = if (chunk.language.isEmpty()) adapter.synthesizeTimed(chunk.text, temporary) else adapter.synthesizeTimed(chunk.text, temporary, chunk.language)
