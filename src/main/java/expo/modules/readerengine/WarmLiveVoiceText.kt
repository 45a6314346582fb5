/*
 * Calls warmLiveVoice() on the engine and hands back its result's toString().
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.warmLiveVoiceText(): String =
    engine().warmLiveVoice().toString()
