package expo.modules.readerengine

import java.io.File

/** Files no larger than a WAV header hold no audio to inspect. */
private suspend fun inspectScannedEntry(file: File, chunk: Chunk) = if (file.length() <= 44L) null else GeneratedAudioCache.inspect(file, chunk.text.length)
