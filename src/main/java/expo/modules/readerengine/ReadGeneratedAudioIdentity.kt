/*
 * Reads a generated file's audio identity. Any other IOException is rewrapped as
 * GeneratedAudioStorageException, so callers only have to catch one storage failure type.
 */
package expo.modules.readerengine

import java.io.File
import java.io.IOException

internal fun ReaderPlaybackService.readGeneratedAudioIdentity(file: File): String = try {
    audioIdentity(file)
} catch (error: IOException) {
    throw if (error is GeneratedAudioStorageException) error else GeneratedAudioStorageException(error)
}
