/*
 * Trims generated audio in temp. Other IOExceptions are rewrapped as
 * GeneratedAudioStorageException, and existing ones pass through unchanged.
 */
package expo.modules.readerengine

import java.io.File
import java.io.IOException

internal fun ReaderPlaybackService.trimGeneratedAudio(temp: File): WavSilence.Result = try {
    generatedAudioTrim(temp)
} catch (error: IOException) {
    throw if (error is GeneratedAudioStorageException) error else GeneratedAudioStorageException(error)
}
