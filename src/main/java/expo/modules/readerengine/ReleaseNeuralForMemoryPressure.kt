/*
 * Releases the retiring voice, and calls releaseIdle on the fast voice when one is given.
 */
package expo.modules.readerengine

private suspend fun releaseRetiredVoices(retiringVoice: EnhancedVoice, retiringFast: EnhancedVoice?) { retiringVoice.release(); retiringFast?.releaseIdle() }
