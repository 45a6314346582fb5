/*
 * Same as awaitSystemSpeechReady: suspends until system speech reports ready.
 */
package expo.modules.readerengine

internal suspend fun ReaderPlaybackService.awaitSystemSpeechReadyAlt() {
    systemSpeech.ready.await()
}
