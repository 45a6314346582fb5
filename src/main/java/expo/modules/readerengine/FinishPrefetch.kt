/*
 * Configures the voice's pronunciations under its lock, then clears the prefetch fields only if
 * this job still owns them.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Job

internal suspend fun ReaderPlaybackService.finishPrefetch(target: EnhancedVoice, self: Job) { synchronized(target) { target.configurePronunciations(SpeechPronunciation.rules(plan!!)) }; if (prefetch == self) { prefetch = null; prefetchDocumentId = null } }
