/*
 * Runs WavSilence.trimTransport on the temporary file and turns any IOException into a
 * GeneratedAudioStorageException unless it already is one.
 */
package expo.modules.readerengine

import java.io.File
import java.io.IOException

private fun trimTemporaryAudio(temporary: File) = try {
    WavSilence.trimTransport(temporary)
} catch (error: IOException) {
    throw (error as? GeneratedAudioStorageException
        ?: GeneratedAudioStorageException(error))
}
