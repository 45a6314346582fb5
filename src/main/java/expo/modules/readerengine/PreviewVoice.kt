/*
 * Writes a fixed spoken sample into a temporary file, using either a bundled voice adapter on the
 * IO dispatcher or the system speech engine. The system path waits until the engine is ready, then
 * speaks at normal rate with the voice saved in prefs.
 */
package expo.modules.readerengine

import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The bundled path returns early, so only one engine writes the sample.
 */
internal suspend fun ReaderPlaybackService.previewVoiceSample(system: Boolean, adapter: EnhancedVoice, temporary: File) { if (!system) { previewBundled(adapter, temporary); return }; previewSystem(temporary) }
private suspend fun ReaderPlaybackService.previewBundled(adapter: EnhancedVoice, temporary: File) { withContext(Dispatchers.IO) { generateSpeech(adapter, "Artificial intelligence can help us understand a paper. Clear speech and natural pauses make it easier to follow.", temporary) } }
/**
 * Cleanup runs in finally, so the utterance id and its sample-rate entry are dropped even if
 * synthesis fails or is cancelled.
 */
private suspend fun ReaderPlaybackService.previewSystem(temporary: File) { systemSpeech.ready.await(); systemSpeech.setSpeechRate(1f); systemSpeech.selectVoice(prefs.optString("voice"), true); val utteranceId = "preview:${UUID.randomUUID()}"; try { systemSpeech.synthesizeToFile("Artificial intelligence can help us understand a paper. Clear speech and natural pauses make it easier to follow.", temporary, utteranceId, "System voice cannot generate a preview.").await() } finally { systemSpeech.forget(utteranceId); sampleRates.remove(utteranceId) } }
