/*
 * Speaks one unit through the system voice once it is ready, after confirming that the epoch,
 * direct id and index are still current. Errors are reported only for a still-current job, and the
 * finally block clears directJob only when it still points at this job.
 */
package expo.modules.readerengine

import android.speech.tts.TextToSpeech
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun runDirectJob(
    generation: Int,
    service: ReaderPlaybackService,
    id: String,
    index: Int,
) {
    try {
        synthesisDeadline(15_000, "System voice initialization timed out.") { awaitSystemVoice(service) }
        currentCoroutineContext().ensureActive()
        // Playback may have moved on during the wait, and a stale job exits silently.
        if (generation != service.epoch || !service.isCurrentDirect(id) || service.currentIndex != index) return
        val unit = service.units.getJSONObject(index)
        unit.getJSONArray("tokenStarts")
        // Clamped to the text, so an offset of 50 on a 30-character text skips all 30 and speaks
        // an empty string.
        val skipped = service.speechOffset.coerceIn(0, unit.getString("text").length)
        service.directCharOffset = skipped
        service.utteranceLengths[id] = unit.getString("text").length - skipped
        val passage = service.passageOf(unit.optString("language"))
        val result = service.systemSpeech.speak(
            SpeechPronunciation.annotate(
                unit.getString("text").substring(skipped),
                SpeechPronunciation.forPassage(
                    SpeechPronunciation.rules(service.plan!!),
                    passage,
                ),
            ),
            id,
            service.directRate,
            service.sleepVolume(),
            passage,
        )
        if (result != TextToSpeech.SUCCESS) error("System voice could not start speech.")
    } catch (error: CancellationException) {
        // Cancelled jobs end quietly.
    } catch (error: Exception) {
        if (generation == service.epoch && service.isCurrentDirect(id)) {
            service.failDirect(error.message ?: "TTS unavailable")
        }
    } finally {
        // Only the job itself clears the field, so a newer job's reference survives.
        if (service.directJob === currentCoroutineContext()[Job]) service.directJob = null
    }
}
