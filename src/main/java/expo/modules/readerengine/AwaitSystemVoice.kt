/*
 * Suspends until the service's system speech engine reports ready.
 */
package expo.modules.readerengine

internal suspend fun awaitSystemVoice(service: ReaderPlaybackService) =
    service.systemSpeech.ready.await()
