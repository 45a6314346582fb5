/*
 * Runs the engine's validateLadderVoices() and returns its result as toString() text.
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.validateLadderVoicesText(): String =
    engine().validateLadderVoices().toString()
