/*
 * Runs WavSilence.trimTransport, rethrowing storage exceptions unchanged and wrapping any other
 * IOException in one.
 */
package expo.modules.readerengine

import java.io.File
import java.io.IOException

@Throws(GeneratedAudioStorageException::class)
private suspend fun trimTemporaryAudio(file: File) = try { WavSilence.trimTransport(file) } catch (error: IOException) { if (error is GeneratedAudioStorageException) throw error; throw GeneratedAudioStorageException(error) }
