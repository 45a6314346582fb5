package expo.modules.readerengine

/**
 * The result is returned in its toString form, not as a structured value.
 */
internal suspend fun ReaderEngineModule.warmVoice(token: String): String =
  engine().warmVoiceForPreparation(token).toString()
