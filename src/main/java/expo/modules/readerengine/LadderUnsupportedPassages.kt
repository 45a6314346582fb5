package expo.modules.readerengine

/** Maps each passage language to its unsupported state; an empty language falls back to the document's. */
internal suspend fun ReaderPlaybackService.ladderUnsupportedPassages(passages: Set<String>, documentLanguage: String) = passages.associateWith { passage -> ladderUnsupported(passage.ifEmpty { documentLanguage }) }
