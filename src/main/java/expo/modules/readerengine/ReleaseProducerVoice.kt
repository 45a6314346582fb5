/*
 * Frees the producer's enhanced voice adapter by calling its release.
 */
package expo.modules.readerengine

internal fun releaseProducerVoice(adapter: EnhancedVoice) {
    adapter.release()
}
