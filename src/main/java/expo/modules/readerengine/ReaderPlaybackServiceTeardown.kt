/*
 * Frees the given EnhancedVoice through its release call.
 */
package expo.modules.readerengine

private fun releaseRetiringVoice(retiringVoice: EnhancedVoice) {
    retiringVoice.release()
}
