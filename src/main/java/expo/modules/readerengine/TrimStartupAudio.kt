/*
 * Builds startup audio in four steps: it synthesizes the entry's chunk text into temporary, trims
 * it with WavSilence.trimTransport, and rejects an empty result. It then writes a JSON sidecar to
 * metadataTemporary with documentId, the sample rate, the leading frames and each timing's start,
 * end and frame. Cancellation is checked after synthesis and again after trimming, so a cancelled
 * job stops before the next step. IOExceptions from trimming or from writing the metadata surface
 * as GeneratedAudioStorageException, and the trim result is returned.
 */
package expo.modules.readerengine

import java.io.File
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ReaderPlaybackService.trimStartupAudio(
    voice: EnhancedVoice,
    entry: ReaderPlaybackService.StartupEntry,
    temporary: File,
    metadataTemporary: File,
    documentId: String
): WavSilence.Result =
    // The frame timings are captured from the same WAV before trimming.
    generateSpeech(voice, entry.chunk.text, temporary).let { startup ->
        coroutineContext.ensureActive()
        try {
            // A null trim result throws NullPointerException, which the IOException handler below
            // does not rewrap.
            WavSilence.trimTransport(temporary)!!
        } catch (failure: IOException) {
            throw if (failure is GeneratedAudioStorageException) failure else GeneratedAudioStorageException(failure)
        }.also { silence ->
            coroutineContext.ensureActive()
            // 44 bytes is a bare WAV header with no samples.
            if (temporary.length() <= 44L || silence.durationMs <= 0L) {
                // This throws IllegalStateException, so the storage-exception wrapping used
                // elsewhere here never applies to empty audio.
                error("Startup audio is empty.")
            }
            try {
                // ranges holds one object per timing, in the same order, so an empty timings list
                // yields an empty array.
                metadataTemporary.writeText(
                    JSONObject()
                        .put("documentId", documentId)
                        .put("sampleRate", silence.sampleRate)
                        .put("leadingFrames", silence.leadingFrames)
                        .put("ranges", JSONArray(startup.timings.map { timing ->
                            JSONObject()
                                .put("start", timing.start)
                                .put("end", timing.end)
                                .put("frame", timing.frame)
                        }))
                        .toString()
                )
            } catch (failure: IOException) {
                throw if (failure is GeneratedAudioStorageException) failure else GeneratedAudioStorageException(failure)
            }
        }
    }
