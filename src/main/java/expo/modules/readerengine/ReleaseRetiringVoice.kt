package expo.modules.readerengine

private suspend fun releaseRetiringVoice(retiringVoice: EnhancedVoice) = retiringVoice.release()
