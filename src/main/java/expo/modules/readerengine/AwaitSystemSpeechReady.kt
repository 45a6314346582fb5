/*
 * Suspends the playback service until its system speech engine signals readiness.
 */
package expo.modules.readerengine

internal suspend fun ReaderPlaybackService.awaitSystemSpeechReady() {
    systemSpeech.ready.await()
}
