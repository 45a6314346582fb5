/*
 * Calls the engine's warmVoiceForPreparation with voiceId and returns the result's toString text.
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.warmVoice(voiceId: String): String =
  engine().warmVoiceForPreparation(voiceId).toString()
